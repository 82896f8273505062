/*
 * Serves the REST calls that read and change the approval and review groups attached to test
 * artifacts. Each request names an artifact by item type name, package URI and item id; an
 * IApprovalParticipant from ApprovalParticipantRegistry loads it, and IApprovalService finds or
 * creates its IQualityApproval, which holds the approvals and comments. Reads turn that data into
 * ApprovalDTO or HistoryDTO trees with summary counts and mention links. Writes all pass through
 * the three-argument postBatchUpdate: it parses JSON operations into ApprovalCommand objects, runs
 * them inside an advisable process operation, saves, records audit and e-signature info, and may
 * fire a workflow action chosen from the project's approvalTrackings configuration. A separate
 * maintenance method clears due dates of archived approval groups in every stream.
 */
package com.ibm.rqm.process.service.internal.rest;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.Approvals;
import com.ibm.rqm.common.IApprovalParticipant;
import com.ibm.rqm.common.IQualityApproval;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.IApprovalItem;
import com.ibm.rqm.common.service.approval.ApprovalParticipantRegistry;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.history.HistoryUtils;
import com.ibm.rqm.planning.common.IWorkflowStateInfoProvider;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.ActionInfo;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.ApprovalAuditEventsInfo;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.planning.service.internal.utils.ApprovalTrackingsInfo;
import com.ibm.rqm.process.common.IArchivedApprovalGroup;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.process.common.web.rest.dto.ApprovalCommentDTO;
import com.ibm.rqm.process.common.web.rest.dto.ApprovalDTO;
import com.ibm.rqm.process.common.web.rest.dto.ApprovalEntryDTO;
import com.ibm.rqm.process.common.web.rest.dto.ApprovalGroupDTO;
import com.ibm.rqm.process.common.web.rest.dto.HistoryDTO;
import com.ibm.rqm.process.common.web.rest.dto.Mention;
import com.ibm.rqm.process.common.web.rest.dto.RestFactory;
import com.ibm.rqm.process.common.web.rest.dto.SummaryDTO;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.rqmprocess.common.model.ArchivedApprovalGroup;
import com.ibm.rqm.rqmprocess.common.model.ArchivedApprovalGroupHandle;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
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
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.Approval;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContributorDTO;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.rest.IDTOConversionService;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Holds no instance state of its own, only static constants, so each request works only with its
 * params and locals; collaborators are looked up through getService on each use.
 */
public class ApprovalRestService extends AbstractService implements
		IApprovalRestService {
	
	private static final ITracer logger = RlmTracer.getTracer("com.ibm.rqm.process.service");
	/**
	 * Passed as the source class to most trace and error calls in this class.
	 */
	private static final Class<ApprovalRestService> CLAZZ = ApprovalRestService.class;

	/**
	 * Placeholder tokens that getMyPendingOperations replaces in approvalOperationJSON; they must
	 * not occur anywhere else in the template, or that text would be replaced too.
	 */
	private static final String DESCRIPTOR_ID_KEY = "internal.id.key";
	private static final String USER_KEY = "user.key";
	private static final String STATE_KEY = "state.key";

	/**
	 * One "update" command setting one approver's status in one approval group. With descriptor id
	 * 5, the caller's UUID and the approved state, the result is
	 * {"cmd":"update","approvalObj":{"descriptorId":"5","approvers":[{"user":"<uuid>","status":"com.ibm.team.workitem.approvalState.approved"}]}},
	 * with the id written as a JSON string.
	 */
	private static final String approvalOperationJSON = "{\"cmd\":\"update\",\"approvalObj\":{\"descriptorId\":\""
			+ DESCRIPTOR_ID_KEY + "\",\"approvers\":[{\"user\":\""
			+ USER_KEY + "\",\"status\":\"" + STATE_KEY + "\"}]}}";

	public static final String WI_STATE_RESOLVED = "review.s3";
	
	/**
	 * Id of the project configuration data that invokeTriggers reads to map a finished approval
	 * group to a workflow action.
	 */
	private static final String APPROVAL_TRACKINGS_CONFIG_DATA_ID = "com.ibm.rqm.process.configuration.approvalTrackings";

    /**
     * Element and attribute names inside that configuration: invokeTriggers compares workflowId,
     * approvalType, workflowState and approvalTarget with the artifact's current values, and takes
     * workflowAction from the element that matches.
     */
    public static final String APPROVAL_TRACKING_TAG_NAME = "approvalTracking";
    public static final String APPROVAL_TYPE_ATTR_NAME = "approvalType";
    public static final String APPROVAL_TARGET_ATTR_NAME = "approvalTarget";
    public static final String WORKFLOW_ID_ATTR_NAME = "workflowId";
    public static final String WORKFLOW_ACTION_ATTR_NAME = "workflowAction";
    public static final String WORKFLOW_STATE_ATTR_NAME = "workflowState";

	private IApprovalService getApprovalService() {
		return (IApprovalService) getService(IApprovalService.class);
	}

	private IContributorService getContributorService() {
		return (IContributorService) getService(IContributorService.class);
	}
	
	/**
	 * The type name and package URI pair picks the participant that loads the artifact.
	 * postBatchUpdate and invokeTriggers also cast the participant to IWorkflowStateInfoProvider,
	 * so a participant used for writes must implement that interface.
	 */
	private IApprovalParticipant getApprovalProviderService(String artifactItemTypeName, String artifactPackageUri) throws TeamRepositoryException{
		return ApprovalParticipantRegistry.getInstance().getApprovalItemParticipant(artifactItemTypeName, artifactPackageUri);
	}

	/**
	 * Applies the update and then reads the group back, so the returned DTO shows the state after
	 * the save. The dummy save is skipped when skipSave is set.
	 */
	public ApprovalDTO postApprovalGroupDTO(ParamsPostBatchUpdate params)
			throws TeamRepositoryException {
		logger.trace(CLAZZ, "postApprovalGroup", Util.paramsToString(params));
		
		// invokeTriggers writes stateUpdated and approvalTrackingsWorkflowAction into params
		// during this call, so they can only be copied onto the DTO after it returns.
		this.postBatchUpdate(params, !params.skipSave);
		
		ParamsGetApprovalDTO dtoParams = new ParamsGetApprovalDTO();
		dtoParams.artifactItemId = params.artifactItemId;
		dtoParams.artifactItemTypeName = params.artifactItemTypeName;
		dtoParams.artifactPackageUri = params.artifactPackageUri;
		ApprovalDTO dto = this.getApprovalGroupDTO(dtoParams);
		dto.setStateUpdated(params.stateUpdated);
		dto.setApprovalTrackingWorkflowAction(params.approvalTrackingsWorkflowAction);
		return dto;
	}

	/**
	 * Sets every approval that the calling user still has pending on the chosen artifacts to
	 * rejected.
	 */
	public boolean postBatchReject(ParamsPostBatchApproval params)
			throws TeamRepositoryException {
		return postBatchApproveReject(params, "com.ibm.team.workitem.approvalState.rejected");
	}

	/**
	 * Sets every approval that the calling user still has pending on the chosen artifacts to
	 * approved.
	 */
	public boolean postBatchApprove(ParamsPostBatchApproval params)
			throws TeamRepositoryException {
		return postBatchApproveReject(params, "com.ibm.team.workitem.approvalState.approved");
	}

	/**
	 * Builds one update per artifact from the caller's own pending approvals and saves each one
	 * separately with a dummy save. Returns false only when no id list could be found. An empty
	 * list returns true with nothing done.
	 */
	private boolean postBatchApproveReject(ParamsPostBatchApproval params,
			String newState) throws TeamRepositoryException {
		logger.trace(CLAZZ, "postBatchApproval", Util.paramsToString(params));
		IApprovalParticipant approvalProvider = getApprovalProviderService(params.artifactItemTypeName, params.artifactPackageUri);
		IItemType approvalType = IItemType.IRegistry.INSTANCE
				.getItemType(params.artifactItemTypeName, params.artifactPackageUri);
		String[] itemIds = null;
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(
				(IRepositoryItemService) getService(IRepositoryItemService.class), params);
		// The sentinel "Content-All-Selected", compared case-insensitively and only when it is the
		// sole id, means every item of this type in the project area where the caller has a
		// pending approval.
		if (params.artifactItemIds != null
				&& params.artifactItemIds.length == 1
				&& params.artifactItemIds[0]
						.equalsIgnoreCase("Content-All-Selected")) {
			itemIds = getApprovalService().myPendingApprovalLinkedItems(
					approvalType, projectArea);
		} else {
			itemIds = params.artifactItemIds;
		}
		
		if (itemIds == null) {
			return false;
		}
		
		// Each artifact gets fresh parameters. Only the e-signature fields and, if set, the
		// configuration value are carried over, so comments in the batch request are not applied
		// here.
		for (String itemId : itemIds) {
			ParamsPostBatchUpdate updateParams = new ParamsPostBatchUpdate();
			updateParams.artifactItemId = itemId;
			updateParams.artifactItemTypeName = params.artifactItemTypeName;
			updateParams.artifactPackageUri = params.artifactPackageUri;
			updateParams.esignPassword = params.esignPassword;
			updateParams.esignComment = params.esignComment;
			updateParams.esignAction = params.esignAction;
			updateParams.esignReason = params.esignReason;
			
			updateParams.operationJson = getMyPendingOperations(updateParams,
					approvalProvider, newState);
			if (RestUtils.isParameterSet(params.gcConfigValue)) {
				updateParams.gcConfigValue = params.gcConfigValue;
			}
			// A null operation means the caller has nothing pending on this artifact, so it is
			// skipped and not saved.
			if (updateParams.operationJson != null) {
				this.postBatchUpdate(updateParams, true);
			}
		}
		return true;
	}

	/**
	 * Returns a JSON array text holding one update command per approval on the artifact whose
	 * approver is the authenticated user and whose state is pending, or null when the artifact has
	 * no quality approval or no such approval exists.
	 */
	private String getMyPendingOperations(ParamsPostBatchUpdate updateParams,
			IApprovalParticipant approvalProvider,
			String newSate) throws TeamRepositoryException {
		IItem item = approvalProvider.getItem(UUID.valueOf(updateParams.artifactItemId));

		IApprovalService apprSvc = getApprovalService();
		IQualityApproval workItem = apprSvc.findQualityApproval(item);
		if (workItem == null) {
			return null;
		}
		
		UUID myself = getAuthenticatedContributor().getItemId();
		String operation = null;
		for (IApproval approval : workItem.getApprovals().getContents()) {
				if (approval.getApprover().getItemId().equals(myself)
						&& approval.getStateIdentifier().equalsIgnoreCase(
								"com.ibm.team.workitem.approvalState.pending")) {
					String singleOperation = ApprovalRestService.approvalOperationJSON
							.replaceAll( DESCRIPTOR_ID_KEY, String.valueOf(((ApprovalDescriptor) Approvals.getDescriptor(approval)).getId()));
					singleOperation = singleOperation.replaceAll(USER_KEY,
							myself.getUuidValue());
					singleOperation = singleOperation.replaceAll(STATE_KEY,
							newSate);
					// The single commands are joined with commas and wrapped in brackets below.
					// For pending approvals in groups 3 and 7 the result is [{...3...},{...7...}].
					if (operation == null) {
						operation = singleOperation;
					} else {
						operation += "," + singleOperation;
					}
				}
		}
		if (operation != null) {
			return "[" + operation + "]";
		} else {
			return null;
		} 
	}
		
	/**
	 * Builds a handle only and does not fetch the item. itemId must parse as a UUID, or
	 * UUID.valueOf fails. The state id is left null, so the handle refers to the item rather than
	 * to one of its saved states.
	 */
	protected static IItemHandle createItemHandle(String itemTypeName, String packageURI, String itemId) {
		logger.trace(ApprovalRestService.class, "createItemHandle", Util.paramsToString(itemTypeName, packageURI));
		IItemType itemType = IItemType.IRegistry.INSTANCE.getItemType(itemTypeName, packageURI);
		IItemHandle itemHandle = itemType.createItemHandle(UUID.valueOf(itemId), null);
		logger.trace(ApprovalRestService.class, "createItemHandle", Util.paramsToString(itemTypeName, packageURI));
		return itemHandle;
	}

	/**
	 * Loads the full artifact through its participant, because computeApprovalGroupDTO needs the
	 * approval item's name as well as the handle.
	 */
	public ApprovalDTO getApprovalGroupDTO(ParamsGetApprovalDTO params)
			throws TeamRepositoryException {
		logger.trace(CLAZZ, "getApprovalDTO", Util.paramsToString(params));
		IApprovalParticipant approvalProvider = getApprovalProviderService(params.artifactItemTypeName, params.artifactPackageUri);
		IItem artifact = approvalProvider.getItem(UUID.valueOf(params.artifactItemId));
		IApprovalItem approvalItem = approvalProvider.getApprovalItem(artifact);
		
		logger.trace(CLAZZ, "getApprovalDTO", Util.paramsToString(params));
		return computeApprovalGroupDTO(artifact, approvalItem);
	}
	
	/**
	 * Returns one ApprovalGroupDTO per approval descriptor, each with its approver entries and the
	 * comments on that group, plus a summary and the general comments of the artifact.
	 */
	private ApprovalDTO computeApprovalGroupDTO(IItemHandle handle, IApprovalItem approvalItem)
			throws TeamRepositoryException {
		logger.trace(CLAZZ, "computeApprovalDTO", Util.paramsToString(handle));
		ApprovalDTO dto = RestFactory.eINSTANCE.createApprovalDTO();
		dto.setRelatedItemId(handle.getItemId().getUuidValue());
		dto.setRelatedArtifactType(handle.getItemType().getName());
		dto.setName(approvalItem.getName());
		
		SummaryDTO summaryDto = RestFactory.eINSTANCE.createSummaryDTO();
		
		// An artifact with no quality approval still gets a DTO with all summary counts at zero
		// and no groups or comments.
		IQualityApproval workitem = getApprovalService().findQualityApproval(handle);
		if (workitem == null) {
			summaryDto.setReviewNum(0);
			summaryDto.setNotReviewNum(0);
			summaryDto.setReviewTotal(0);
			summaryDto.setApproveNum(0);
			summaryDto.setRejectNum(0);
			summaryDto.setApprovalTotal(0);
			
			dto.setSummary(summaryDto);
			logger.trace(CLAZZ, "computeApprovalDTO", Util.paramsToString(handle));
			return dto;
		}
		
		int reviewApp = 0, reviewRej = 0, approvalApp = 0, approvalRej = 0;
		int reviewTotal = 0, approvalTotal = 0;
		for (IApprovalDescriptor descriptor : workitem.getApprovals().getDescriptors()) {
			ApprovalGroupDTO entryGroupDto = RestFactory.eINSTANCE
					.createApprovalGroupDTO();
			entryGroupDto.setCumulativeStatus(descriptor
					.getCumulativeStateIdentifier());
			entryGroupDto.setDueDate(descriptor.getDueDate());
			entryGroupDto.setName(descriptor.getName());
			entryGroupDto.setDescriptorId(((ApprovalDescriptor) descriptor).getId());
			entryGroupDto.setApprovalType(descriptor.getTypeIdentifier());
			entryGroupDto.setCumulativeStatusChangeDate(((ApprovalDescriptor) descriptor).getCumulativeStateDate());
			// Archived groups are marked but still listed and still counted in the summary below.
			entryGroupDto.setArchived(getApprovalService().isArchivedApprovalGroup(workitem, descriptor));
			for (IApproval approval : workitem.getApprovals()
					.getContents(descriptor)) {
				ApprovalEntryDTO entryDto = RestFactory.eINSTANCE
						.createApprovalEntryDTO();
				// The internal ids and state dates come from the concrete Helper and Approval
				// model classes, which is why the interface values are cast.
				entryDto.setInternalApprovalUUID(((Helper) approval).getInternalId());
				entryDto.setOwner(toContributorDTO(approval.getApprover()));
				entryDto.setStatus(approval.getStateIdentifier());
				entryDto.setStatusChangeDate(((Approval) approval).getStateDate());
				entryGroupDto.getApprovals().add(entryDto);				
			}
			

			// set the comments
			List<IComment> commentsOnApproval = getApprovalService().getCommentsOnApproval(
					workitem, descriptor);
			entryGroupDto.getComments().addAll(toApprovalCommentDTO(commentsOnApproval));
			
			dto.getApprovalGroupResults().add(entryGroupDto);
			
			// The summary counts groups by their cumulative status, not single approvals. For two
			// approval-type groups, one approved and one pending, it gives approveNum 1, rejectNum
			// 0 and approvalTotal 2. Groups whose type is neither approval nor review are listed
			// but not counted.
			if (entryGroupDto.getApprovalType().equalsIgnoreCase(WorkItemApprovals.APPROVAL_TYPE.getIdentifier())) {
				if (entryGroupDto.getCumulativeStatus().equalsIgnoreCase(WorkItemApprovals.APPROVED_STATE.getIdentifier())) {
					approvalApp ++;
				} else if (entryGroupDto.getCumulativeStatus().equalsIgnoreCase(WorkItemApprovals.REJECTED_STATE.getIdentifier())) {
					approvalRej ++;
				}
				approvalTotal ++;
			} else if (entryGroupDto.getApprovalType().equalsIgnoreCase(WorkItemApprovals.REVIEW_TYPE.getIdentifier())) {
				if (entryGroupDto.getCumulativeStatus().equalsIgnoreCase(WorkItemApprovals.APPROVED_STATE.getIdentifier())) {
					reviewApp++;
				} else if (entryGroupDto.getCumulativeStatus().equalsIgnoreCase(WorkItemApprovals.REJECTED_STATE.getIdentifier())) {
					reviewRej ++;
				}
				reviewTotal ++ ;
			}
		}
		
		summaryDto.setReviewNum(reviewApp);
		summaryDto.setNotReviewNum(reviewRej);
		summaryDto.setReviewTotal(reviewTotal);
		summaryDto.setApproveNum(approvalApp);
		summaryDto.setRejectNum(approvalRej);
		summaryDto.setApprovalTotal(approvalTotal);
		
		dto.setSummary(summaryDto);
		
		// General comments are the artifact-level comments, kept apart from the per-group comments
		// gathered in the loop.
		List<IComment> generalComments = getApprovalService().getGeneralComments(workitem);
		dto.getComments().addAll(toApprovalCommentDTO(generalComments));
		
		logger.trace(CLAZZ, "computeApprovalDTO", Util.paramsToString(handle));
		return dto;
	}
	
	/*
	 * get all the users mentioned in comment.
	 */
	private List<IContributorHandle> getCommentRecievers(IComment comment) throws TeamRepositoryException {
		List<IContributorHandle> contributorHandles = new ArrayList<IContributorHandle>();
		List<String> userUuids = new ArrayList<String>();
		String textContent = comment.getHTMLContent().getXMLText();
		// Matches '@' followed by any one character and then one or more characters that are not
		// '<', '|' or whitespace. Because the search runs over the raw XML text, the next markup
		// tag ends a mention.
		Pattern pattern = Pattern.compile("@.[^<|\\s]+");
		Matcher matcher = pattern.matcher(textContent);
		while (matcher.find()) {
			String contributorId = matcher.group().substring(1);
			if (contributorId.length() <= 0) {
				continue; //invalid mention, nothing follows the '@' sign
			}
			// A failed lookup for one user id is logged and skipped, so one bad mention does not
			// stop the others or the comment conversion.
			try {
			IContributorHandle contributor = getContributorService().fetchContributorByUserId(contributorId);
			if (contributor != null && !userUuids.contains(contributor.getItemId().getUuidValue())) {
				contributorHandles.add(contributor);
			}
			} catch (Exception e){
				logger.error(CLAZZ, "getCommentRecievers", "REVIEW_COMMENT_USER_PARSE_ERROR", new Object[]{contributorId});
			}
		}
		return contributorHandles;
	}

	/**
	 * Groups single approvals by the month of their group's due date and returns one HistoryDTO
	 * per month, oldest first. Returns null when the artifact has no quality approval and an empty
	 * array when it has no approvals.
	 */
	public HistoryDTO[] getApprovalHistoryDTO(
			ParamsGetApprovalHistoryDTO params) throws TeamRepositoryException {
		logger.trace(CLAZZ, "getApprovalHistoryDTO", Util.paramsToString(params));
		// TreeMap keys use the yyyyMM pattern, a four-digit year followed by a two-digit month, so
		// sorting the keys as strings also sorts them by date.
		TreeMap<String, HistoryDTO> map = new TreeMap<String, HistoryDTO>();
		IItemHandle artifactHandle = createItemHandle(params.artifactItemTypeName, params.artifactPackageUri, params.artifactItemId);
		IQualityApproval workitem = getApprovalService().findQualityApproval(artifactHandle);
		if (workitem == null) {
			logger.trace(CLAZZ, "getApprovalHistoryDTO", Util.paramsToString(params));
			return null;
		}
		Timestamp curTime = new Timestamp(new Date().getTime());
		for (IApproval approval : workitem.getApprovals().getContents()) {
			Timestamp time = Approvals.getDescriptor(approval).getDueDate();
			// An approval whose group has no due date is filed under the current month.
			if (time == null) {
				time = curTime;
			}
			String key = new SimpleDateFormat("yyyyMM").format(time);
			// The display name uses the full month name in the server's default locale, for
			// example a name of the form "March yyyy".
			String name = new SimpleDateFormat("MMMM yyyy").format(time);
			ApprovalEntryDTO entryDto = RestFactory.eINSTANCE
					.createApprovalEntryDTO();
			entryDto.setOwner(toContributorDTO(approval.getApprover()));
			entryDto.setStatus(approval.getStateIdentifier());

			HistoryDTO dto = map.get(key);
			if (dto == null) {
				dto = RestFactory.eINSTANCE.createHistoryDTO();
				dto.setName(name);
				// add summary value
				SummaryDTO summaryDto = RestFactory.eINSTANCE
						.createSummaryDTO();
				summaryDto.setApprovalTotal(0);
				summaryDto.setApproveNum(0);
				summaryDto.setNotReviewNum(0);
				summaryDto.setRejectNum(0);
				summaryDto.setReviewNum(0);
				summaryDto.setReviewTotal(0);
				dto.setSummary(summaryDto);
			}
			dto.getApprovalResults().add(entryDto);
			SummaryDTO summaryDto = dto.getSummary();
			
			// stats logic
			if (Approvals.getDescriptor(approval).getTypeIdentifier().equalsIgnoreCase(WorkItemApprovals.APPROVAL_TYPE.getIdentifier())) {
				if (entryDto.getStatus().equalsIgnoreCase(WorkItemApprovals.APPROVED_STATE.getIdentifier())) {
					summaryDto.setApproveNum(summaryDto.getApproveNum() +1);
					summaryDto.setApprovalTotal(summaryDto.getApprovalTotal() + 1);
				} else if (entryDto.getStatus().equalsIgnoreCase(WorkItemApprovals.REJECTED_STATE.getIdentifier())) {
					summaryDto.setRejectNum(summaryDto.getRejectNum() + 1);
					summaryDto.setApprovalTotal(summaryDto.getApprovalTotal() + 1);
				} else {
					summaryDto.setApprovalTotal(summaryDto.getApprovalTotal() + 1);
				}
			} else if (Approvals.getDescriptor(approval).getTypeIdentifier().equalsIgnoreCase(WorkItemApprovals.REVIEW_TYPE.getIdentifier())) {
				if (entryDto.getStatus().equalsIgnoreCase(WorkItemApprovals.APPROVED_STATE.getIdentifier())) {
					summaryDto.setReviewNum(summaryDto.getReviewNum() + 1);
					summaryDto.setReviewTotal(summaryDto.getReviewTotal() + 1);
				} else if (entryDto.getStatus().equalsIgnoreCase(WorkItemApprovals.REJECTED_STATE.getIdentifier())) {
					summaryDto.setNotReviewNum(summaryDto.getNotReviewNum() + 1);
					summaryDto.setReviewTotal(summaryDto.getReviewTotal() + 1);
				} else {
					summaryDto.setReviewTotal(summaryDto.getReviewTotal() + 1);
				}
			}
			dto.setSummary(summaryDto);
			// Putting the entry back matters only the first time a month is seen; later entries
			// change the same object in place.
			map.put(key, dto);
		}
		logger.trace(CLAZZ, "getApprovalHistoryDTO", Util.paramsToString(params));
		return map.values().toArray(new HistoryDTO[map.values().size()]);
	}

	/**
	 * The public entry point runs without a dummy save of the artifact but with audit event
	 * creation.
	 */
	public String postBatchUpdate(ParamsPostBatchUpdate params)
			throws TeamRepositoryException {
		return this.postBatchUpdate(params, false);
	}
	
	private String postBatchUpdate(ParamsPostBatchUpdate params, boolean needDummySave) throws TeamRepositoryException {
		return this.postBatchUpdate(params, needDummySave, true);
	}
	
	/**
	 * Returns the artifact's item id after the changes are applied, or null when the request has
	 * no operations and no comments. A process advisor that cancels the operation makes it throw
	 * TeamRepositoryException with the report's detailed message.
	 */
	private String postBatchUpdate(final ParamsPostBatchUpdate params, final boolean needDummySave, final boolean updateAuditEvent)
			throws TeamRepositoryException {
	    logger.traceEntry(CLAZZ, "postBatchUpdate");
		// Checked before the artifact or process area is resolved, so an empty request costs no
		// repository reads.
		if (params.operationJson == null && params.comment == null
				&& params.comments == null) {
			return null;
		}
		try {
			final JSONArray operationJSON = params.operationJson != null ? JSONArray
					.parse(new StringReader(params.operationJson)) : null;
			final List<String> opactions = new ArrayList<String>();
			// Action ids are collected up front because the operation's getActions hands them to
			// the process advisors before run executes.
			ApprovalCommand.parseOperationActions(operationJSON, opactions);

			final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			final IApprovalParticipant approvalProvider = getApprovalProviderService(params.artifactItemTypeName, params.artifactPackageUri);

			IItem item = approvalProvider.getItem(UUID.valueOf(params.artifactItemId));
			IApprovalItem approvalItem = approvalProvider.getApprovalItem(item);
			

			// The approval item's process area decides which server process, and so which advisors
			// and configuration, apply to this save.
			IProcessAreaHandle processAreaHnadle = approvalItem.getProcessArea();
			
			IProcessArea processArea = ProcessAreaRepository.make(rSvc).read(processAreaHnadle, new String[0]);
				
			IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);

			final IApprovalService apprSvc = getApprovalService();
			
			// Advisors receive the workflow type, the current workflow state id, the full request
			// parameters and the artifact through these save parameters.
			SaveOperationParameters<IItemHandle> saveParams = new SaveOperationParameters<IItemHandle>();
			saveParams.addAttribute(
					"workflowType",
					((IWorkflowStateInfoProvider)approvalProvider).getWorkflowType());
			StateInfo stateInfo = ((IWorkflowStateInfoProvider)approvalProvider).getWorkflowStateInfo(processArea.getProjectArea(), approvalItem);
			saveParams.addAttribute("state", stateInfo.getId());
			saveParams.addAttribute("ParamsPostBatchUpdate",params);
			saveParams.setItem(item);

			// One-element arrays let the anonymous operation pass results back out, because it can
			// only capture effectively final locals.
			final Boolean[] approvalStateChanged = { false };
			final IQualityApproval[] workItemWrapper = new IQualityApproval[1];
			final IApprovalItem[] approvalItemWrapper = new IApprovalItem[1];
			approvalItemWrapper[0] = approvalItem;
			final List<String> approvalTypes = new ArrayList<String>();
			
			try {
				serverProcess.adviseAndExecute(new AdvisableOperation(
						"com.ibm.rqm.process.approval.save",
						saveParams, processArea) {

					@Override
					public IOperationReport run(
							IBehaviorConfiguration configuration,
							IProgressMonitor monitor)
							throws TeamRepositoryException {
						// Creates the quality approval if needed, so comments can be posted on an
						// artifact that has no approvals yet.
						IQualityApproval workItem = apprSvc.getOrCreateQualityApproval(item);
						workItemWrapper[0] = workItem;
						IContributorHandle ownerHandle = getAuthenticatedContributor();
						IContributor Commenter = (IContributor) rSvc.fetchItem(ownerHandle, IRepositoryItemService.COMPLETE);
						List<String> auditEvents = new ArrayList<String>();
						IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
						ApprovalCommand[] commands = null;
						boolean saveWorkItem = false;
						IApproval approval = null;
						
						if (operationJSON != null) {
							commands = ApprovalCommand.createMultiple(operationJSON,
									rSvc, Commenter);
							for (ApprovalCommand command : commands) {
								auditEvents.addAll(command.modify(workItem, permSvc,
										getApprovalService()));
								// Only the first command's approval is kept; its state date
								// becomes the e-signature timestamp below.
								approval = approval == null ? command.getApproval()
										: approval;
								if (command.isCumulativeStateChanged()) {
									approvalStateChanged[0] = true;
									approvalTypes.add(command.getApprovalDescriptor().getTypeIdentifier());
								}
								// A command that only archives without a save does not by itself
								// cause the quality approval to be saved.
								if (!command.isNonSavingArchiveAction()) {
									saveWorkItem = true;
								}					
							}
							
						}
						// comment takes precedence; comments is read only when comment is not set.
						if (RestUtils.isParameterSet(params.comment)) {
							addComment(workItem, params.comment, auditEvents);
							saveWorkItem = true;
						} else if (RestUtils.isParameterSet(params.comments)) {
							addComments(workItem, params.comments, auditEvents);
							saveWorkItem = true;
						}
						
						// Saving, audit records, e-signature info and comment links all depend on
						// at least one audit message being produced, so changes that produce none
						// are not saved here.
						if (!auditEvents.isEmpty()) {
							IAuditEventService adtSvc = (IAuditEventService) getService(IAuditEventService.class);
							if (saveWorkItem) { // only save if we need to
								workItemWrapper[0] = getApprovalService().saveQualityApproval(workItem);
							}
							IItem savedItem = item;
							long modified = getApprovalStateTimeInMillis(approval);
							ApprovalAuditEventsInfo auditEventsInfo = new ApprovalAuditEventsInfo(auditEvents);
							// Audit and e-signature details are handed on through static setInfo
							// calls on these holder classes rather than as arguments.
							ApprovalAuditEventsInfo.setInfo(auditEventsInfo);
							// With a dummy save, the artifact itself is saved through its
							// participant. When an e-signature password is present, the signature
							// info is registered first, and the approval item is read again so
							// triggers see its state after the save.
							if (needDummySave) {
								if (RestUtils.isParameterSet(params.esignPassword)) {
									ApprovalESignatureRecordsInfo info = new ApprovalESignatureRecordsInfo(
											params.esignAction, params.esignComment,
											params.esignReason, params.esignPassword, modified);
									ApprovalESignatureRecordsInfo.setInfo(info);
									ApprovalAuditEventsInfo.setEsignInfo(info);
									savedItem = approvalProvider.dummySave(item, params.gcConfigValue);
									// Update the approval item state info
									IApprovalItem approvalItem = approvalProvider.getApprovalItem(item);
									approvalItemWrapper[0] = approvalItem;
								} else {
									savedItem = approvalProvider.dummySave(item, params.gcConfigValue);
								}
							} else {
								ApprovalESignatureRecordsInfo info = new ApprovalESignatureRecordsInfo(
										params.esignAction, params.esignComment,
										params.esignReason, params.esignPassword, modified);
								ApprovalESignatureRecordsInfo.setInfo(info);
								ApprovalAuditEventsInfo.setEsignInfo(info);
							}
							// save() passes false here, so transaction saves create no audit
							// events through TestArtifactCommon.
							if (updateAuditEvent) {
								TestArtifactCommon.createAuditEvents(adtSvc, savedItem, params.isWebUI);
							}
							if (commands != null) {
								createApprovalCommentLink(workItem, commands);
							}
						}
						// The flag is set only when some command changed a group's cumulative
						// state.
						if (approvalStateChanged[0]) {
							invokeTriggers(serverProcess, approvalProvider, approvalItemWrapper[0], workItemWrapper[0], approvalTypes, needDummySave, params);
						}
						return null;
						
					}

					private long getApprovalStateTimeInMillis(
							IApproval approval) {
						// Returns -1 when there is no approval or its state date is null.
						if (approval == null) {
							return -1;
						}
						Timestamp time = ((Approval) approval).getStateDate();
						return time != null ? time.getTime() : -1;
					}

					@Override
					public String[] getActions() throws TeamRepositoryException {
						return opactions.toArray(new String[opactions.size()]);
					}
				});
			} catch (TeamOperationCanceledException e) {
				String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(e);
				throw new TeamRepositoryException(message, e);
				
			}
			return item.getItemId().getUuidValue();
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
		    logger.traceExit(CLAZZ, "postBatchUpdate");
		}
	}

	/**
	 * Finds the workflow action configured for the group type whose cumulative state changed and
	 * either runs it now, queues it, or reports it back through params. When both types changed,
	 * the approval type takes precedence over the review type.
	 */
	private void invokeTriggers(IServerProcess serverProcess, 
			IApprovalParticipant approvalProvider, IApprovalItem item,
			IQualityApproval workItem, List<String> approvalTypes, boolean updateState, ParamsPostBatchUpdate params) throws TeamRepositoryException {
        try {
	        String approvalType = null;
	        String approvalTarget = null;
	        approvalType = WorkItemApprovals.APPROVAL_TYPE.getIdentifier();
	        if (approvalTypes.indexOf(approvalType) != -1) {
	            if (approvalTypes.indexOf(approvalType) != -1) {
	                approvalTarget = findApprovalTarget(workItem, approvalType);
	            }
	        } else {
	            approvalType = WorkItemApprovals.REVIEW_TYPE.getIdentifier();
	            if (approvalTypes.indexOf(approvalType) != -1) {
	                approvalTarget = findApprovalTarget(workItem, approvalType);
	            }
	        }
	        // Nothing is triggered unless the unarchived groups of the chosen type reach a result
	        // that findApprovalTarget recognizes.
	        if (approvalTarget == null) {
	            return;
	        }
	        
	        IProjectAreaHandle projectAreaHandle = serverProcess.getProjectArea();
	
	        IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);

	        IWorkflowStateInfoProvider workflowProvider = (IWorkflowStateInfoProvider)approvalProvider;
	        
	        StateInfo stateInfo = workflowProvider.getWorkflowStateInfo(projectAreaHandle, item);
	        String workflowState = stateInfo.getId();
	        String workflowType = workflowProvider.getWorkflowType();
	        String workflowId = workflowService.getBoundWorkflowId(projectAreaHandle, workflowType);

	        String workflowAction = null;

	        IProcessConfigurationData configData = serverProcess.getProjectConfigurationData(APPROVAL_TRACKINGS_CONFIG_DATA_ID);
	        if (configData != null) {
	            IProcessConfigurationElement[] configurationElements = configData.getElements();
	    
	            // Every approvalTracking element is checked and the last one matching workflow id,
	            // approval type, current state and target wins.
	            for (int i = 0; i < configurationElements.length; i++) {
	                IProcessConfigurationElement configElement = configurationElements[i];
	                if (APPROVAL_TRACKING_TAG_NAME.equals(configElement.getName())) {
	                    String ceWorkflowId = configElement.getAttribute(WORKFLOW_ID_ATTR_NAME);
	                    String ceApprovalType = configElement.getAttribute(APPROVAL_TYPE_ATTR_NAME);
	                    String ceApprovalTarget = configElement.getAttribute(APPROVAL_TARGET_ATTR_NAME);
	                    String ceWorkflowAction = configElement.getAttribute(WORKFLOW_ACTION_ATTR_NAME);
	                    String ceWorkflowState = configElement.getAttribute(WORKFLOW_STATE_ATTR_NAME);
	                    if (workflowId.equals(ceWorkflowId) && 
	                        approvalType.equals(ceApprovalType) &&
	                        workflowState.equals(ceWorkflowState) && 
	                        approvalTarget.equals(ceApprovalTarget)) {
	                        workflowAction = ceWorkflowAction;
	                    }
	                }
	            }
	        }
	        if (workflowAction == null) {
	            return;
	        }
			String targetState = null;
			// The configured action must be one of the actions available from the current state;
			// its destination state becomes the target.
			List<ActionInfo> actionInfos = 	workflowService.getActionInfosByStateId(projectAreaHandle, workflowType, workflowState);
			for (ActionInfo action : actionInfos) {
				if (action.getId().equals(workflowAction)) {
					targetState = action.getStateInfo().getId();
				}
			}
			// With skipStateUpdate the action is only reported back, for postApprovalGroupDTO to
			// return. Otherwise a dummy save runs it at once and records in stateUpdated whether
			// it returned a result, while a call without a dummy save registers it in
			// ApprovalTrackingsInfo.
			if (!params.skipStateUpdate) {
				if (targetState != null && updateState) {
					params.stateUpdated = workflowProvider.invokeTriggers(item, workflowAction, targetState, 
					        params.gcConfigValue) != null;
				} else if (targetState != null) {
	                ApprovalTrackingsInfo info = new ApprovalTrackingsInfo();
	                info.setWorkflowAction(workflowAction);
	                info.setTargetState(targetState);
	                ApprovalTrackingsInfo.setInfo(info);
				}
			} else {
				params.approvalTrackingsWorkflowAction = workflowAction;
			}
        } catch (TeamOperationCanceledException e) {
            IOperationReport report = e.getReport();
            if (null != report) {
                String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
                throw new TeamRepositoryException(message, e); 
            }           
        } catch (TeamRepositoryException e){
        }
	}

	/**
	 * Checks in a fixed order: any rejected group gives rejected, else any pending group gives
	 * pending, else all groups approved gives approved. For two unarchived approval-type groups,
	 * one rejected and one pending, the result is rejected. It is null when there are no groups of
	 * the type or none of these cases holds.
	 */
	private String findApprovalTarget(IQualityApproval workItem, String approvalType)
			throws TeamRepositoryException {
		String approvalTarget = null;
		if (isApprovalCumulativeStateRejected(workItem, approvalType)) {
			approvalTarget = WorkItemApprovals.REJECTED_STATE.getIdentifier();
		} else if (isApprovalCumulativeStatePending(workItem, approvalType)) {
			approvalTarget = WorkItemApprovals.PENDING_STATE.getIdentifier();
		} else if (isApprovalCumulativeStateApproved(workItem, approvalType)) {
			approvalTarget = WorkItemApprovals.APPROVED_STATE.getIdentifier();
		}
		return approvalTarget;
	}

	/**
	 * With findJustOne it answers whether any unarchived group of the type has the state, and
	 * otherwise whether all of them do. Groups approved and approved give true for "all", approved
	 * and pending give false. When there are no groups of that type the answer is false in both
	 * modes.
	 */
	private boolean isApprovalCumulativeStateComplete(IQualityApproval workItem,
			String approvalType, String state, boolean findJustOne)
			throws TeamRepositoryException {
		IApprovalDescriptor[] descriptors = getApprovalService().getUnarchivedApprovalGroupsByWorkitem(workItem);
		boolean foundAtLeastOne = false;
		for (IApprovalDescriptor descriptor : descriptors) {
			if (descriptor.getTypeIdentifier().equals(approvalType)) {
				foundAtLeastOne = true;
				if (descriptor.getCumulativeStateIdentifier().equals(state)) {
					if (findJustOne) {
						return true;
					}
				} else {
					if (!findJustOne) {
						return false;
					}
				}
			}
		}
		
		if (foundAtLeastOne) {
			// if is "just one" lookup and no one matched so far, then the match failed. Otherwise, the match was "all" and succeeded
			return !findJustOne;
		}
		
		// no items found matching type - just return "false".. e.g. "there is no approval at completed"
		return false;
	}

	private boolean isApprovalCumulativeStateApproved(
			IQualityApproval workItem, String approvalType)
			throws TeamRepositoryException {
		
		String state = WorkItemApprovals.APPROVED_STATE.getIdentifier();
		return isApprovalCumulativeStateComplete(workItem, approvalType, state, false);
	}
	
	private boolean isApprovalCumulativeStatePending(
			IQualityApproval workItem, String approvalType)
			throws TeamRepositoryException {
		
		String state = WorkItemApprovals.PENDING_STATE.getIdentifier();
		return isApprovalCumulativeStateComplete(workItem, approvalType, state, true);
	}
	
	private boolean isApprovalCumulativeStateRejected(
			IQualityApproval workItem, String approvalType)
			throws TeamRepositoryException {
		
		String state = WorkItemApprovals.REJECTED_STATE.getIdentifier();
		return isApprovalCumulativeStateComplete(workItem, approvalType, state, true);
	}

	/**
	 * Within one command, the handle returned by one call is passed to the next, so that command's
	 * new comments build on the same link. The handle starts again from null for each command.
	 */
	private void createApprovalCommentLink(IQualityApproval workItem,
			ApprovalCommand[] commands) throws TeamRepositoryException {
		

		for (ApprovalCommand command : commands) {
			List<IComment> newComments = command.getApprovalDescriptorNewComment();
			IApprovalDescriptor approvalDescriptor = command.getApprovalDescriptor();
			
			IItemHandle approvalCommentLinkHandle = null;
			for (IComment newComment : newComments) {
				approvalCommentLinkHandle = getApprovalService().createApprovalCommentLink(
					workItem, newComment, approvalDescriptor, approvalCommentLinkHandle);
			}
		}
	}

	/**
	 * Adds a general comment outside the advisable operation, with no audit events, and returns
	 * all general comments afterwards. Without a comment it fails before touching the repository.
	 */
	public ApprovalCommentDTO[] postCommentDTO(ParamsPostCommentDTO params)
			throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.comment))
			throw new TeamRepositoryException(
					Messages.getClientString("Process_ApprovalRestService_Required_Parameter", new Object[]{"COMMENT"}));
		IApprovalService apprSvc = getApprovalService();
		IItemHandle handle = createItemHandle(params.artifactItemTypeName, params.artifactPackageUri, params.artifactItemId);
		IQualityApproval workItem = apprSvc.findQualityApproval(handle);
		if (workItem == null) {
			workItem = apprSvc.getOrCreateQualityApproval(handle);
		}
		// Changes are made on a working copy, which is then saved and also read back for the
		// comment list.
		workItem = (IQualityApproval) workItem.getWorkingCopy();
		addComment(workItem, params.comment, null);
		apprSvc.saveQualityApproval(workItem);
		List<IComment> generalComments = getApprovalService().getGeneralComments(workItem);
		return toApprovalCommentDTO(generalComments).toArray(new ApprovalCommentDTO[generalComments.size()]);
	}

	/**
	 * The authenticated user is fetched in full so the comment and its audit message carry the
	 * user's name and user id.
	 */
	private void addComment(IQualityApproval workingcopy, String commentText, List<String> auditEvents) throws TeamRepositoryException {
		IContributorHandle ownerHandle = getAuthenticatedContributor();
		IContributor Commenter = (IContributor) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ownerHandle, IRepositoryItemService.COMPLETE);
		createWIComment(workingcopy, auditEvents, commentText, Commenter);
	}
	
	/**
	 * Expects a JSON array of objects with comment, user and timestamp fields, each added with its
	 * own author. Text that fails to parse, or an empty array, adds nothing and raises no error.
	 */
	private void addComments(IQualityApproval workingcopy, String comments, List<String> auditEvents) throws TeamRepositoryException {
		JSONArray _commentsArray = null;
		try {
			_commentsArray = JSONArray.parse(new StringReader(comments));
		} catch (IOException e) {
			// ignore - just return
			return;
		}
		if (_commentsArray == null || _commentsArray.size() <= 0)
			return;

		Iterator<Object> iter = _commentsArray.iterator();
		while (iter.hasNext()) {
			JSONObject commentJSON = (JSONObject) iter.next();
			String commentText = RestUtils.getString(commentJSON, "comment");
			UUID commenterUUId = RestUtils.getUUID(commentJSON, "user");
			Long commentTime = RestUtils.getLong(commentJSON, "timestamp");
			IContributor commenter = getContributorFromUUID(commenterUUId);
			IComment newcomment = createWIComment(workingcopy, auditEvents, commentText, commenter);
			// A timestamp in milliseconds since the epoch replaces the creation date; without it
			// the comment keeps the date given when it was created.
			if (commentTime != null) {
				Timestamp ts = new Timestamp(commentTime.longValue());
				((Comment) newcomment).setCreationDate(ts);
			}
		}
	}
	
	/**
	 * The text is taken as XML, so markup in it is kept as rich content. When auditEvents is not
	 * null, an audit message with the author's name, user id and the plain text is added.
	 */
	private IComment createWIComment(IQualityApproval workingcopy, List<String> auditEvents, String commentText, IContributor commenter) {
		
		IComment comment = workingcopy.getComments().createComment(commenter,
				XMLString.createFromXMLText(commentText));
		workingcopy.getComments().append(comment);
		if (auditEvents != null) {
			String message = Messages.getClientString("Process_ApprovalRestService_Audit_generalComment", 
					new Object[] {
							HistoryUtils.addUCC(commenter.getName()),
							HistoryUtils.addUCC(commenter.getUserId()),
							HistoryUtils.addUCC(comment.getHTMLContent().getPlainText())
							
					});
					
			auditEvents.add(message);
		}
		return comment;
	}

	/**
	 * Builds a handle from the UUID and fetches the complete contributor, which createWIComment
	 * needs for the name and user id.
	 */
	private IContributor getContributorFromUUID(UUID contributorUUId)
			throws TeamRepositoryException {
		IContributorHandle contributorHandle = (IContributorHandle) IContributor.ITEM_TYPE
				.createItemHandle(contributorUUId, null);
		return (IContributor) ((IRepositoryItemService) getService(IRepositoryItemService.class))
				.fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
	}

	/****** TRANSLATION ****/

	private ContributorDTO toContributorDTO(IContributorHandle contribHandle)
			throws TeamRepositoryException {
		logger.trace(CLAZZ, "toContributorDTO", Util.paramsToString(contribHandle));
		IDTOConversionService convertionService = (IDTOConversionService) getService(IDTOConversionService.class);
		return convertionService.convertContributor(contribHandle);
	}

	
	private Mention computeLinks(IContributorHandle contributor, String userId, XMLString comment, int startPosition) throws TeamRepositoryException {
		Mention mention = RestFactory.eINSTANCE.createMention();
		startPosition = startPosition < 0 ? 0 : startPosition;
		String contributorId = new StringBuilder("@").append(userId).toString();
		int offset = comment.getXMLText().indexOf(contributorId, startPosition);
		mention.setOffset(offset);
		mention.setLength(contributorId.length());
		mention.setWeburi(getWebUriFromContributor(contributor));
		mention.getUri().add(mention.getWeburi());
		return mention;
	}

	/**
	 * Converts each comment into its author, its mention links and its mentioned contributors.
	 * Links keep one entry per mention found, while contributors are keyed by user id, so a user
	 * mentioned twice is listed once.
	 */
	private List<ApprovalCommentDTO> toApprovalCommentDTO(
			List<IComment> comments) throws TeamRepositoryException {
		List<ApprovalCommentDTO> dto = new ArrayList<ApprovalCommentDTO>();
		for (IComment comment : comments) {
			ApprovalCommentDTO approvalCommentDTO = RestFactory.eINSTANCE.createApprovalCommentDTO();
			Map<String, ContributorDTO> mentionedContributors = new HashMap<String, ContributorDTO>();
			
			ContributorDTO commenterDTO =  toContributorDTO(comment.getCreator());
			commenterDTO.setLocationUri(getWebUriFromContributor(comment.getCreator()));
			approvalCommentDTO.setOriginator(commenterDTO);
			
			int offset = 0;
			for (IContributorHandle contributor : getCommentRecievers(comment)) {
				ContributorDTO contributorDTO = toContributorDTO(contributor);
				Mention mention = computeLinks(contributor, contributorDTO.getUserId(), comment.getHTMLContent(), offset);
				approvalCommentDTO.getLinks().add(mention);
				mentionedContributors.put(contributorDTO.getUserId(), contributorDTO);
				// Starting the next search after the previous match lets repeated mentions resolve
				// to successive places in the text.
				offset = mention.getOffset()+mention.getLength();
			}
			
			approvalCommentDTO.getContributors().addAll(mentionedContributors.values());
			approvalCommentDTO.setDate(comment.getCreationDate());
			approvalCommentDTO.setComment(comment.getHTMLContent().getXMLText());
			
			dto.add(approvalCommentDTO);
		}
		return dto;
	}
	
	private String getWebUriFromContributor(IContributorHandle contributor)
			throws TeamRepositoryException {
		return getContributorService().getURIForContributor(contributor);
	}

	/**
	 * Transaction save: takes the process area from the transaction item and runs the update
	 * without a dummy save and without creating audit events. Always reports OK status, with a
	 * null id when there was nothing to apply.
	 */
	@Override
	public ITransactionStatus save(TransactionItem item,
			ParamsPostBatchUpdate wrapper) throws TeamRepositoryException {
		logger.trace(CLAZZ, "save", Util.paramsToString(item, wrapper));
		wrapper.processArea = item.getProcessAreaItemId().getUuidValue();
		String itemId = postBatchUpdate(wrapper, false, false);
		logger.trace(CLAZZ, "save", Util.paramsToString(item, wrapper));
		return new TransactionStatus(Status.OK_STATUS,
				itemId != null ? UUID.valueOf(itemId) : null, null);
	}

	/**
	 * Link additions require no action from this service.
	 */
	public void linkAdded(IReference link) throws TeamRepositoryException {		
	}
	
	/**
	 * Always throws; archive follow-up is not supported by this service.
	 */
	@Override
	public void archiveFollowUp(IItemHandle itemHandle)
			throws TeamRepositoryException {
		throw new TeamRepositoryException("archiveFollowUp Not Supported");
	}

	/**
	 * For each stream, clears due dates on approval groups that have been archived and saves each
	 * changed work item, trying several users in turn.
	 */
	public void cleanUpArchiveApprovalGroupsDueDate() throws TeamRepositoryException {
		final IRepositoryItemService repositorySvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		final IWorkItemServer workitemServer = (IWorkItemServer) getService(IWorkItemServer.class);
		final IImpersonationService impersonationSvc = (IImpersonationService) getService(IImpersonationService.class);
	
		IQualityManagerConfigurationExecutionService qmExecSvc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
		qmExecSvc.executeForAllStreams(new Callable<Object>() {
			
			// Fields of the callable instance, so they are shared across a single
			// executeForAllStreams call.
			IItem[] archivedApprovalGroups = null;
			Set<IWorkItem> workItemsToSave = new HashSet<IWorkItem>();
	
			public Object call() throws Exception {
			    ArchivedApprovalGroupHandle[] approvalGroupHandles = getApprovalService().getAllArchivedApprovalGroups();
				// Returns early when no archived approval groups exist.
				if (approvalGroupHandles.length == 0) {
					return null;
				}
	
				archivedApprovalGroups = repositorySvc.fetchItems(approvalGroupHandles, null);
				// All referenced work items are loaded in one batch instead of one fetch per
				// group.
				Map<UUID, IWorkItem> workItems = fetchAllWorkItems(repositorySvc,
						archivedApprovalGroups);
	
				for (IItem archivedItem : archivedApprovalGroups) {
					if (archivedItem != null) {
						IArchivedApprovalGroup archivedApprovalGroup = (IArchivedApprovalGroup) archivedItem;
						IWorkItemHandle wiHandle = ((ArchivedApprovalGroup) archivedApprovalGroup).getWorkItem();
						if (wiHandle != null) {
							IWorkItem workItem = workItems.get(wiHandle.getItemId());
							if (workItem == null) {
								continue;
							}
	
							// The working copy is stored back in the map, so later archived groups
							// on the same work item edit that same copy and it is saved once.
							if (!workItem.isWorkingCopy()) {
								workItem = (IWorkItem) workItem.getWorkingCopy();
								workItems.put(workItem.getItemId(), workItem);
							}
	
							for (IApprovalDescriptor approvalDescriptor : workItem.getApprovals().getDescriptors()) {
								// Descriptors are matched to archived groups by internal id. Only
								// groups that still had a due date mark the work item for saving.
								if (((Helper) approvalDescriptor).getInternalId().equals(archivedApprovalGroup.getApprovalGroupId())) {
									if (approvalDescriptor.getDueDate() != null) {
										approvalDescriptor.setDueDate(null);
										workItemsToSave.add(workItem);
									}
								}
							}
	
						}
					}
				}
	
				for (IWorkItem workitem : workItemsToSave) {
					boolean userFound = false;
					IApproval _loggerApproval = null;
					// The full state is needed before saving, because the batch fetch may return
					// partial items.
					workitem = (IWorkItem) (workitem.hasFullState() ? workitem
							: workitem.getFullState());
					
					// Save attempts go in order: as the current context, then as the work item's
					// creator, then as each pending approver, stopping at the first that succeeds.
					userFound = saveWorkItemAs(impersonationSvc, workitemServer,
							workitem, null);
					
					if (!userFound) {
						IContributorHandle owner = workitem.getCreator();
						userFound = saveWorkItemAs(impersonationSvc,
								workitemServer, workitem, owner);
					}
	
					if (!userFound) {
						for (IApproval approval : workitem.getApprovals().getContents()) {
							_loggerApproval = approval;
							if (approval.getStateIdentifier().equalsIgnoreCase(
											"com.ibm.team.workitem.approvalState.pending")) {
								IContributorHandle owner = approval.getApprover();
								userFound = saveWorkItemAs(impersonationSvc,
										workitemServer, workitem, owner);
								if (userFound) {
									break;
								}
							}
						}
					}
					
					// When no user could save, a trace is written naming the last approval group
					// seen; nothing is logged for a work item with no approvals.
					if (!userFound && _loggerApproval != null) {
						logger.trace(this.getClass(), "cleanUpArchiveApprovalGroupsDueDate", 
								"CleanArchiveApprovalGroupsDueDateTask unable to clean archived approval group: "
										+ _loggerApproval.getDescriptor().getName());
					}
					
				}
	
				return null;
			}
		});
	
	}
	
	/**
	 * A null owner saves in the current context; otherwise the save runs impersonating owner.
	 * Returns true on success and false on any exception, which lets the caller try the next user.
	 */
	private boolean saveWorkItemAs(final IImpersonationService impersonationSvc, 
			final IWorkItemServer workitemServer, final IWorkItem workitem, IContributorHandle owner) {
		try {
			if (owner == null) {
				workitemServer.saveWorkItem2(workitem, null, null);
			} else {
				impersonationSvc.runAs(owner, new IImpersonationService.ImpersonationRunnable() {
					public void run() throws Exception {
						workitemServer.saveWorkItem2(workitem, null, null);
					}
				});
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Work item handles are keyed by UUID, so a work item referenced by several archived groups is
	 * fetched once. Items the fetch returns as null are left out of the map, and callers skip
	 * those groups.
	 */
	private Map<UUID, IWorkItem> fetchAllWorkItems(IRepositoryItemService repositorySvc, IItem[] archivedApprovalGroups) throws TeamRepositoryException {
		Map<UUID, IWorkItemHandle> wiHandlers = new HashMap<UUID, IWorkItemHandle>();
		for (IItem archivedItem : archivedApprovalGroups) {
			if (archivedItem != null) {
				IArchivedApprovalGroup archivedApprovalGroup = (IArchivedApprovalGroup) archivedItem;
				IWorkItemHandle wiHandle = ((ArchivedApprovalGroup) archivedApprovalGroup).getWorkItem();
				if (wiHandle != null) {
					wiHandlers.put(wiHandle.getItemId(), wiHandle);
				}
			}
		}
		
		IItem[] fetchedItems = repositorySvc.fetchItems(wiHandlers.values().toArray(new IWorkItemHandle[wiHandlers.size()]), null);
		Map<UUID, IWorkItem> workitems = new HashMap<UUID, IWorkItem>();
		for (IItem workitem : fetchedItems) {
			if (workitem != null) {
				workitems.put(workitem.getItemId(), (IWorkItem)workitem);
			}
		}
		return workitems;
	}

}
