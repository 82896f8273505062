/*
 * Turns JSON approval commands into objects that edit the approvals, due dates and comments of an
 * IQualityApproval working copy and return localized audit strings. A caller builds commands
 * through create or createMultiple. These read the "cmd" name and the "approvalObj" payload, map
 * the payload to ApprovalParams with fromJSON, and let the matching CommandFactory constant build
 * an anonymous subclass. The item service and the authenticated user are injected afterwards, so
 * modify must run only after that. Each modify checks process-area permissions, changes the
 * working copy, and leaves state the caller can read: the touched descriptor, the new comments,
 * the last approval whose state was set, and whether an archive needs a save.
 * parseOperationActions maps the same command names to permission action words without building
 * any commands.
 */
package com.ibm.rqm.process.service.internal.rest;

import com.ibm.rqm.common.Approvals;
import com.ibm.rqm.common.IQualityApproval;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.model.impl.ApprovalDescriptorImpl;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IApprovalType;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.WorkItemApprovals;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base for one approval command, with a fresh instance made per command. Nothing resets its
 * fields, so a second modify on the same instance adds to the lists filled by the first.
 */
public abstract class ApprovalCommand {

	/**
	 * Used to fetch full contributor items for approvers and removed approvers. create and
	 * createMultiple set it after construction, so it stays null until then.
	 */
	public IRepositoryItemService itemSvc;
	/**
	 * The requesting user. update compares approvers against it so that only this user's own
	 * approval state changes, and addCommentsToWi records it as the author of every comment.
	 */
	protected IContributor autenticatedUser;
	
	/**
	 * DateFormat is not thread-safe, so the due-date audit text is formatted with a clone of it.
	 */
	final static DateFormat AUDIT_DATE_FMT = DateFormat.getDateInstance(DateFormat.LONG);

	/**
	 * Descriptor the last modify worked on. It stays null when no descriptor was found or created.
	 */
	protected IApprovalDescriptor approvalDescriptor;
	/**
	 * Comments appended by addCommentsToWi during modify, kept in input order.
	 */
	protected List<IComment> approvalDescriptorNewComment = new ArrayList<IComment>();
	/**
	 * stateChanged, approval and targetState are set by setStateChanged and setTargetState and are
	 * never cleared. After several approvals in one command they describe the last one.
	 */
	private boolean stateChanged = false;
	private IApprovalState targetState;
	private IApproval approval;
	
	/**
	 * Set by modify to the constant that built this command. It stays null until modify runs, and
	 * also when the first permission check in create, remove or archive throws.
	 */
	protected CommandFactory action = null;
	
	/**
	 * Flat holder of the request payload, filled by fromJSON. approvers, removedApprovers and
	 * comments stay raw JSON array text and are parsed later by getJSONArray or addCommentsToWi.
	 */
	public static class ApprovalParams {
		/**
		 * Id of an existing descriptor. update, remove and archive look it up with
		 * findApprovalDescriptor, which needs it non-null.
		 */
		public Integer descriptorId;
		public IApprovalType approvalType;
		public UUID artifactItemId;
		public String artifactItemTypeName;
		public String artifactPackageUri;
		public UUID owner;
		public String approvers;
		public String removedApprovers;
		public IApprovalState approvalState;
		public String comments;

		public UUID approvalInternalUUID;
		public Timestamp dueDate;
		
		public String name;
		/**
		 * Set when the payload's dueDate is the word remove. fromJSON then leaves dueDate null,
		 * which is the only case in which update honors this flag.
		 */
		public boolean removeDueDate = false;
	}
	
	/**
	 * Plain value holder for type, action name, owner handle and previous type. The constructor
	 * only copies its four arguments.
	 */
	public static class ApprovalCommandResult {

		public IApprovalType approvalType;
		public String actionType;

		public IContributorHandle ownerHandle;
		public IApprovalType typeWas;

		public ApprovalCommandResult(IApprovalType type, String action, IContributorHandle handle, IApprovalType typeWas) {
			super();
			this.approvalType = type;
			this.actionType = action;
			this.ownerHandle = handle;
			this.typeWas = typeWas;
		}

	}

	/**
	 * Package-private so that commands are built by CommandFactory as anonymous subclasses.
	 */
	ApprovalCommand() {
		
	}
	
	/**
	 * Parses one command text with the keys cmd and approvalObj. An IOException from parsing is
	 * rethrown as TeamRepositoryException, and an unknown cmd name makes Enum.valueOf throw
	 * IllegalArgumentException.
	 */
	public static ApprovalCommand create(String commandString, IRepositoryItemService itemSvc, IContributor autenticatedUser) throws TeamRepositoryException {
		
		try {
			JSONObject commandObject = (JSONObject)JSONObject.parse(new StringReader(commandString));
			String commandStr = RestUtils.getString(commandObject, "cmd");			
			JSONObject approvalJSON = (JSONObject) commandObject.get("approvalObj");

			ApprovalParams apprParams = fromJSON(approvalJSON);
		
			// The factory constant builds the command with params captured. The services are
			// injected right after, and modify relies on itemSvc and autenticatedUser being set.
			ApprovalCommand command = CommandFactory.valueOf(commandStr).create(apprParams);
			command.itemSvc = itemSvc;
			command.autenticatedUser = autenticatedUser;

			return command;
			
		} catch (IOException e) {
			throw new TeamRepositoryException("Illegal JSON approval status command", e);
		}
	}
	
	/**
	 * Applies the same steps as create to each element of an already parsed array, keeping input
	 * order. An element that is not a JSONObject, or that has an unknown cmd, aborts the whole
	 * call with an exception, so no partial array is returned.
	 */
	public static ApprovalCommand[] createMultiple(JSONArray commandArray, IRepositoryItemService itemSvc, IContributor autenticatedUser) throws TeamRepositoryException {
		
		List<ApprovalCommand> commands = new ArrayList<ApprovalCommand>();
		for (Iterator it=commandArray.iterator(); it.hasNext();) {
			
			JSONObject commandObject = (JSONObject)it.next();
			String commandStr = RestUtils.getString(commandObject, "cmd");			
			JSONObject approvalJSON = (JSONObject) commandObject.get("approvalObj");
			
			ApprovalParams apprParams = fromJSON(approvalJSON);
		
			ApprovalCommand command = CommandFactory.valueOf(commandStr).create(apprParams);
			command.itemSvc = itemSvc;
			command.autenticatedUser = autenticatedUser;
	
			commands.add(command);
		} 			
		
		return commands.toArray(new ApprovalCommand[commands.size()]);
	}
	
	/**
	 * Adds one permission action word per element, in order: create gives create, update gives
	 * edit, remove gives delete and archive gives archive. A null array adds nothing, and repeats
	 * are kept, so two updates add edit twice.
	 */
	public static void parseOperationActions(JSONArray commandArray, List<String> operationActions) {
		
		if (commandArray == null) {
			return;
		}

		for (Iterator it=commandArray.iterator(); it.hasNext();) {
			
			JSONObject commandObject = (JSONObject)it.next();
			String commandStr = RestUtils.getString(commandObject, "cmd");			
			switch(CommandFactory.valueOf(commandStr))
			{
			case create:
				operationActions.add("create");
				break;
			case update:
				operationActions.add("edit");
				break;
			case remove:
				operationActions.add("delete");
				break;
			case archive:
				operationActions.add("archive");
				break;
			default:
				break;				
			}
		}
	}
	
	public IApprovalDescriptor getApprovalDescriptor() {
		return approvalDescriptor;
	}
	
	public List<IComment> getApprovalDescriptorNewComment() {
		return approvalDescriptorNewComment;
	}

	public void setTargetState(IApprovalState targetState) {
		this.targetState = targetState;
	}

	public IApprovalState getTargetState() {
		return targetState;
	}
	
	/**
	 * For standalone Archive actions, we do not want to reach the 
	 * workItem.save() if there is no other modification.
	 * @return <code>true</code> if this is a Archive action without other modification
	 */
	public boolean isNonSavingArchiveAction() {
		return false;
	}

	/**
	 * Marks that this command set an approval's state and remembers that approval, replacing any
	 * earlier one.
	 */
	public void setStateChanged(IApproval approval) {
		this.stateChanged = true;
		this.approval = approval;
	}

	public boolean isStateChanged() {
		return stateChanged;
	}

	public IApproval getApproval() {
		return approval;
	}

	/**
	 * 
	 * @return List<String>, list of approval descriptor action descriptions
	 * @throws TeamRepositoryException
	 */
	public abstract List<String> modify(IQualityApproval workingCopy, IPermissionService permissionSvc, IApprovalService approvalService) throws TeamRepositoryException;
	
	/**
	 * Linear search that returns the first descriptor whose id equals descriptorId, or null. Each
	 * descriptor is cast to the internal ApprovalDescriptor to read its id. Unboxing throws
	 * NullPointerException when descriptorId is null.
	 */
	protected IApprovalDescriptor findApprovalDescriptor(IApprovals approvals, Integer descriptorId) {
		for (IApprovalDescriptor d : approvals.getDescriptors()) {
			if (((ApprovalDescriptor)d).getId() == descriptorId.intValue()) { 
				return d;
			}
		}
		return null;
	}
	
	/**
	 * Returns the approval that belongs both to the descriptor with the given id and to the given
	 * approver, or null if there is none.
	 */
	protected IApproval findApproval(IApprovals approvals, UUID ownerItemId, int descriptorId) {

		for (IApproval app : approvals.getContents()) {
			ApprovalDescriptor descriptor = (ApprovalDescriptor)Approvals.getDescriptor(app);
			if (descriptor.getId() == descriptorId) { 
				if (app.getApprover().getItemId().equals(ownerItemId)) {
					return app;
				}
			}
		}
		return null;
	}
	
	/**
	 * Matches only on approver id, for a list already narrowed to one descriptor. The first match
	 * wins.
	 */
	protected IApproval findApproval(List<IApproval> approvals, UUID ownerItemId) {
		
		for (IApproval app : approvals) {
			if (app.getApprover().getItemId().equals(ownerItemId)) {
				return app;
			}
		}
		return null;
	}	
	
	/**
	 * Finds the newest comment by commentor; on equal dates the one seen first is kept, because
	 * after is strict. The result is false only when that comment's content equals the plain-text
	 * conversion of newComment. With no comment from that user the result is true.
	 */
	protected boolean commentChanged(IQualityApproval workItem, String newComment, IContributorHandle commentor) throws TeamRepositoryException {
		
		IComment latest = null;
		for (IComment comment : workItem.getComments().getContents()) {
			if (comment.getCreator().getItemId().getUuidValue().equals(commentor.getItemId().getUuidValue())) {
				if (latest == null || comment.getCreationDate().after(latest.getCreationDate())) {
					latest = comment;
				}
			}
		}
		
		if ((latest != null) && (latest.getHTMLContent().equals(XMLString.createFromPlainText(newComment)))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null for any type other than approval or review, and create then passes that null
	 * title to createDescriptor.
	 */
	static private String getTitleForType(IApprovalType type){
		 String title=null;
		if (WorkItemApprovals.APPROVAL_TYPE.getIdentifier().equals(type.getIdentifier())) {
			title = "Artifact Approval";
		} else if (WorkItemApprovals.REVIEW_TYPE.getIdentifier().equals(type.getIdentifier())) {
			title = "Artifact Review";
		}
		return title;
	}

	/**
	 * Reads each field by key. Absent keys leave fields null, except removeDueDate, which defaults
	 * to false.
	 */
	public static ApprovalParams fromJSON(JSONObject paramsJSON) {

		ApprovalParams params = new ApprovalParams();

		params.descriptorId = RestUtils.getInteger(paramsJSON, "descriptorId");
		params.name = RestUtils.getString(paramsJSON, "name");
		params.owner = RestUtils.getUUID(paramsJSON, "user");
		params.approvers = RestUtils.getString(paramsJSON, "approvers");
		params.removedApprovers = RestUtils.getString(paramsJSON, "removedApprovers");
		params.approvalInternalUUID = RestUtils.getUUID(paramsJSON, "internalUUID");
		params.comments=RestUtils.getString(paramsJSON,"comments");
		
		String strDueDate = RestUtils.getString(paramsJSON, "dueDate");
		// dueDate is either the word remove or epoch milliseconds as decimal text. For example,
		// 1000 becomes a Timestamp 1000 ms after the epoch. Any other text makes Long.parseLong
		// throw NumberFormatException.
		if (RestUtils.isParameterSet(strDueDate)) {
			if (strDueDate.equals("remove")) {
				params.removeDueDate = true;
			} else {
				params.dueDate = new Timestamp(Long.parseLong(strDueDate));
			}
		} 
		
		String typeIdentifier = RestUtils.getString(paramsJSON, "approvalType");
		// Type and state stay null when their keys are absent, and update treats a null type as
		// keeping the current type.
		if (typeIdentifier != null) {
			params.approvalType = WorkItemApprovals.getType(typeIdentifier);
		}

		String stateIdentifier = RestUtils.getString(paramsJSON, "status");
		if (stateIdentifier != null) {
			params.approvalState = WorkItemApprovals.getState(stateIdentifier);
		}
		
		return params;
	}

	
	/**
	 * One constant per cmd name. The constant names are the exact strings expected in cmd and by
	 * parseOperationActions.
	 */
	private enum CommandFactory {
		
		create {
			public ApprovalCommand create(ApprovalParams params) {
				// auditEvents and approvalTitle are created once per command and captured by the
				// anonymous subclass, so each modify call adds to the same list.
				final List<String> auditEvents = new ArrayList<String>();
				final String approvalTitle = getTitleForType(params.approvalType);
				
				return new ApprovalCommand() {

					@Override
					public List<String> modify(IQualityApproval workingCopy, IPermissionService permissionSvc, IApprovalService approvalService) throws TeamRepositoryException {
						IProcessArea processArea = approvalService.getProcessArea(workingCopy);
						// The create permission is checked before anything changes, so a denied
						// user leaves the working copy untouched.
						permissionSvc.assertPermissionProcessArea(processArea.getItemId().getUuidValue(), "com.ibm.rqm.process.approval.save", "create");
						action = CommandFactory.create;
						final IApprovals approvals = workingCopy.getApprovals();
						IApprovalType type = params.approvalType;
						// params.approvalType must be present here. The descriptor is created
						// first so that every approval below is attached to it.
						IApprovalDescriptor descriptor = approvals.createDescriptor(type.getIdentifier(), approvalTitle);
						approvalDescriptor = descriptor;
						if (params.dueDate != null) {
							descriptor.setDueDate(params.dueDate);
						}
						if (RestUtils.isParameterSet(params.name)) {
							descriptor.setName(params.name);
						}
						
						if (RestUtils.isParameterSet(params.approvers)) {
							JSONArray ownersArray = getJSONArray(params.approvers);
							
							// one approval per entry of the approvers array
							for (Iterator it=ownersArray.iterator(); it.hasNext();) {
								
								JSONObject ownerObj = (JSONObject)it.next();

								UUID ownerId = RestUtils.getUUID(ownerObj, "user");
								// Each entry's user UUID becomes a handle, and the full
								// contributor is fetched to supply the name and user id used in
								// the audit text.
								IContributorHandle ownerHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(ownerId, null);

								IContributor owner = (IContributor) itemSvc.fetchItem(ownerHandle, IRepositoryItemService.COMPLETE);

								IApproval approval = approvals.createApproval(descriptor, owner);

								// Each approval starts pending unless its entry carries a status.
								// For example, an entry whose status is the approved state's
								// identifier creates the approval already approved.
								IApprovalState approvalState = WorkItemApprovals.PENDING_STATE;
								String stateIdentifier = RestUtils.getString(ownerObj, "status");
								if (stateIdentifier != null) {
									approvalState = WorkItemApprovals.getState(stateIdentifier);
								}

								approval.setStateIdentifier(approvalState.getIdentifier());
								approvals.add(approval);
								
								// With two approvers this runs twice, so getApproval and
								// getTargetState end up describing the second entry.
								setStateChanged(approval);
								setTargetState(approvalState);
								
								auditEvents.add(Messages.getClientString("Process_ApprovalRestService_Audit_create", new Object[] {type.getDisplayName(), owner.getName(), owner.getUserId()}));
							}
						}
						// These comments belong to a new descriptor, so addCommentsToWi checks the
						// create permission for each one.
						if (RestUtils.isParameterSet(params.comments)){
							addCommentsToWi( workingCopy, params.comments, type.getDisplayName(), approvalDescriptor.getName(), true, auditEvents, permissionSvc, processArea);
						}
						// if there was no approvers, add an empty approvals change entry to the audits.
						if (auditEvents.isEmpty()) {
						    
						    // Fires only when there were neither approvers nor comments, since
						    // each comment also adds an audit entry.
						    auditEvents.add(Messages.getClientString("Process_ApprovalRestService_Audit_create_empty", new Object[] {type.getDisplayName(), descriptor.getName()}));
						}
						return auditEvents;
					}
				};
			}
		},
		
		update {
			public ApprovalCommand create(ApprovalParams params) {
				final List<String> auditEvents = new ArrayList<String>();

				return new ApprovalCommand() {
					

					@Override
					final public List<String> modify(IQualityApproval workingCopy, IPermissionService permissionSvc, IApprovalService approvalService) throws TeamRepositoryException {
						// update sets action before any check because its permission checks happen
						// only per actual change. A request that changes nothing needs no
						// permission and returns an empty list.
						action = CommandFactory.update;
						
						final IApprovals approvals = workingCopy.getApprovals();
						final IApprovalDescriptor descriptor = findApprovalDescriptor(approvals, params.descriptorId);
						// A missing or archived descriptor makes the whole update a no-op with no
						// audit entries.
						if (descriptor == null) {
							return auditEvents;
						}
						
						if (approvalService.isArchivedApprovalGroup(workingCopy, descriptor)) {
							return auditEvents;
						}

						approvalDescriptor = descriptor;
						IApprovalType type = params.approvalType;
						final String name = params.name;
						String originalName = descriptor.getName();
						
						// The stored type is read before any change so the audit text can show
						// both the old and the new type.
						IApprovalType originalType = WorkItemApprovals.getType(descriptor.getTypeIdentifier());
						
						IProcessArea processArea = approvalService.getProcessArea(workingCopy);

						// save the type
						if (type==null){
							// With no type in the request, the existing type is kept and used for
							// display in the later audit messages.
							type = WorkItemApprovals.getType(descriptor.getTypeIdentifier());
						}else if (type!=null && !type.getIdentifier().equals(originalType.getIdentifier())){
							permissionSvc.assertPermissionProcessArea(processArea.getItemId().getUuidValue(), "com.ibm.rqm.process.approval.save", "edit");
							descriptor.setTypeIdentifier(type.getIdentifier());
							auditEvents.add(Messages.getClientString("Process_ApprovalRestService_Audit_typeChange", new Object[] {originalName, type.getDisplayName(), originalType.getDisplayName()}));
						}
						// save the new name
						if ((name != null) && (!originalName.equals(name))) {
							// A name change is recorded only when the name differs. Its audit uses
							// the display name of the possibly new type.
							permissionSvc.assertPermissionProcessArea(processArea.getItemId().getUuidValue(), "com.ibm.rqm.process.approval.save", "edit");
							descriptor.setName(name);
							auditEvents.add(Messages.getClientString("Process_ApprovalRestService_Audit_nameChange", new Object[] {type.getDisplayName(), originalName, descriptor.getName()}));
						}
						
						if (params.dueDate != null) {
							Timestamp currDue = descriptor.getDueDate();
							// compareTo skips the rewrite and the audit when the same instant is
							// sent again. A currently empty due date always counts as a change.
							if (currDue == null || currDue.compareTo(params.dueDate) != 0) {
								permissionSvc.assertPermissionProcessArea(processArea.getItemId().getUuidValue(), "com.ibm.rqm.process.approval.save", "edit");
								descriptor.setDueDate(params.dueDate);
								auditEvents.add(Messages.getClientString("Process_ApprovalRestService_Audit_dueChange", new Object[] {type.getDisplayName(), descriptor.getName(), ((DateFormat) ApprovalCommand.AUDIT_DATE_FMT.clone()).format(params.dueDate)}));
							}
						} else if (params.removeDueDate) {
							// Removal applies only when dueDate was not also supplied, and it is
							// audited only if a due date was present.
							if (descriptor.getDueDate() != null) {
								permissionSvc.assertPermissionProcessArea(processArea.getItemId().getUuidValue(), "com.ibm.rqm.process.approval.save", "edit");
								descriptor.setDueDate(null);
								auditEvents.add(Messages.getClientString("Process_ApprovalRestService_Audit_dueRemoved", new Object[] {type.getDisplayName(), descriptor.getName()}));
							}
						}
						
						// Approvals of this descriptor are gathered once, and both the removals
						// and the approver matching below search this list.
						List<IApproval> dApprovals = approvals.getContents(descriptor);

						JSONArray removedApproversArray = getJSONArray(params.removedApprovers);
						// Entries in removedApprovers that match no approval of this descriptor
						// are ignored. Each match needs edit permission, and its contributor is
						// fetched for the audit before it is removed.
						List<IApproval> removedApprovals = findApprovals(removedApproversArray, dApprovals);
						for (IApproval approval : removedApprovals) {
							permissionSvc.assertPermissionProcessArea(processArea.getItemId().getUuidValue(), "com.ibm.rqm.process.approval.save", "edit");
							IContributor owner = (IContributor) itemSvc.fetchItem(approval.getApprover(), IRepositoryItemService.COMPLETE);
							approvals.remove(approval);
							auditEvents.add(Messages.getClientString("Process_ApprovalRestService_Audit_remove_approval", new Object[] {type.getDisplayName(), owner.getName(), owner.getUserId(), descriptor.getName()}));
						}

						JSONArray approversArray = getJSONArray(params.approvers);
						if (approversArray != null) {
							for (Iterator it=approversArray.iterator(); it.hasNext();) {
								
								JSONObject approverJSON = (JSONObject)it.next();
	
								IApproval approval = null;
								String ownerId = RestUtils.getString(approverJSON, "user");
			
								for (IApproval candidate : dApprovals) {
									
									UUID uuid = candidate.getApprover().getItemId();
									
									// The request's user string is matched case-insensitively
									// against the UUID text, so upper-case and lower-case ids both
									// match.
									boolean found = ownerId.equalsIgnoreCase(uuid.getUuidValue());
									if (found) {
										approval = candidate;
										break;
									}
								}
			
								// An entry without a status defaults to pending. This default only
								// matters when a new approval is created below.
								IApprovalState approvalState = WorkItemApprovals.PENDING_STATE; 
								String stateIdentifier = RestUtils.getString(approverJSON, "status");
								if (stateIdentifier != null) {
									approvalState = WorkItemApprovals.getState(stateIdentifier);
								}
			
								if (approval != null) {
									
									// Approvals of other users that are listed in the request are
									// left unchanged and produce no audit.
									if (approval.getApprover().getItemId().equals(autenticatedUser.getItemId())) {
										// only the approver's own state can be changed here
										if ((stateIdentifier != null) && (!stateIdentifier.equals(approval.getStateIdentifier()))) {
											permissionSvc.assertPermissionProcessArea(processArea.getItemId().getUuidValue(), "com.ibm.rqm.process.approval.save", "edit");
											IApprovalState origState = WorkItemApprovals.getState(approval.getStateIdentifier());
											approval.setStateIdentifier(approvalState.getIdentifier());
											
											// After the state changes, the descriptor's cumulative
											// state is recomputed from its approvals.
											Approvals.updateCumulativeState((ApprovalDescriptorImpl)Approvals.getDescriptor(approval));
											
											setStateChanged(approval);
											setTargetState(approvalState);
											
											String approvalDisplayName = approvalState.getDisplayName();
											// For a review, the approved state is shown as the
											// reviewed message instead of the approved state's
											// name.
											if (WorkItemApprovals.APPROVED_STATE.getIdentifier().equals(approvalState.getIdentifier()) && WorkItemApprovals.REVIEW_TYPE.getIdentifier().equals(type.getIdentifier())) {
												approvalDisplayName = Messages.getClientString("Process_ApprovalRestService_Reviewed");
											}
											
											Object[] msgParts = new Object[] {type.getDisplayName(), descriptor.getName(), autenticatedUser.getName(), autenticatedUser.getUserId(), origState.getDisplayName(), approvalDisplayName};
											auditEvents.add(Messages.getClientString("Process_ApprovalRestService_Audit_stateChange", msgParts));
										}
									}
								} else { 
									// An approver with no approval on this descriptor gets a new
									// one, which needs create rather than edit permission. ownerId
									// must be valid UUID text for UUID.valueOf.
									permissionSvc.assertPermissionProcessArea(processArea.getItemId().getUuidValue(), "com.ibm.rqm.process.approval.save", "create");
									IContributorHandle ownerHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(ownerId), null);
									IContributor owner = (IContributor) itemSvc.fetchItem(ownerHandle, IRepositoryItemService.COMPLETE);

									IApproval newApproval = approvals.createApproval(descriptor, owner); 
									newApproval.setStateIdentifier(approvalState.getIdentifier());
	
									approvals.add(newApproval);
	
									setStateChanged(newApproval);
									setTargetState(approvalState);
									
									auditEvents.add(Messages.getClientString("Process_ApprovalRestService_Audit_create_approval", new Object[] {type.getDisplayName(), owner.getName(), owner.getUserId(), descriptor.getName()}));
								}
							}
						}
						if (RestUtils.isParameterSet(params.comments)){
							// Comments on an existing descriptor are checked against the edit
							// permission.
							addCommentsToWi(workingCopy, params.comments, type.getDisplayName(), descriptor.getName(), false, auditEvents, permissionSvc, processArea);
						}
					return auditEvents;
				}};
			}
		},

		remove {
			public ApprovalCommand create(ApprovalParams params) {
				final List<String> auditEvents = new ArrayList<String>();
				return new ApprovalCommand() { @Override
					public List<String> modify(IQualityApproval workingCopy, IPermissionService permissionSvc, IApprovalService approvalService) throws TeamRepositoryException {
						IProcessArea processArea = approvalService.getProcessArea(workingCopy);
						// Delete permission is asserted before the lookup, so a request that names
						// a missing descriptor still needs it.
						permissionSvc.assertPermissionProcessArea(processArea.getItemId().getUuidValue(), "com.ibm.rqm.process.approval.save", "delete");

						final IApprovals approvals = workingCopy.getApprovals();
						action = CommandFactory.remove;
						final IApprovalDescriptor descriptor = findApprovalDescriptor(approvals, params.descriptorId);
						
						// As in update, a missing descriptor turns remove into a no-op.
						if (descriptor == null) {
							return auditEvents;
						}
						if (approvalService.isArchivedApprovalGroup(workingCopy, descriptor)) {
							return auditEvents;
						}
						approvalDescriptor = descriptor;
						IApprovalType type = WorkItemApprovals.getType(descriptor.getTypeIdentifier());
						
						// The descriptor is removed through IApprovals, and the audit gets one
						// entry naming it.
						approvals.remove(descriptor);
						auditEvents.add(Messages.getClientString("Process_ApprovalRestService_Audit_remove", new Object[] {type.getDisplayName(), descriptor.getName()}));
						
						return auditEvents;
					} 
				};
			}
		},
		
		archive {
			protected ApprovalCommand create(ApprovalParams params) {
				final List<String> auditEvents = new ArrayList<String>();
				return new ApprovalCommand() {
					// Becomes true only when archiving cleared a due date, which is the one change
					// here that needs the work item saved.
					private boolean needToSave = false;
					
					@Override
					public List<String> modify(IQualityApproval workingCopy, IPermissionService permissionSvc, IApprovalService approvalService) throws TeamRepositoryException {
						IProcessArea processArea = approvalService.getProcessArea(workingCopy);
						permissionSvc.assertPermissionProcessArea(processArea.getItemId().getUuidValue(), "com.ibm.rqm.process.approval.save", "archive");

						action = CommandFactory.archive;
						final IApprovals approvals = workingCopy.getApprovals();
						final IApprovalDescriptor descriptor = findApprovalDescriptor(approvals, params.descriptorId);
						if (descriptor == null) {
							return auditEvents;
						}
						approvalDescriptor = descriptor;
						
						IApprovalType type = WorkItemApprovals.getType(descriptor.getTypeIdentifier());
						
						// archiveApprovalGroup reports whether anything changed. When nothing did,
						// no audit entry is written and needToSave stays false.
						boolean hasChanged = approvalService.archiveApprovalGroup(workingCopy, approvalDescriptor);
						if (hasChanged) {
							// archive
							if (approvalDescriptor.getDueDate() != null) {
								approvalDescriptor.setDueDate(null);
								needToSave = true;
							}
							
							auditEvents.add(Messages.getClientString("Process_ApprovalRestService_Audit_archive", new Object[] {type.getDisplayName(), descriptor.getName()}));
						}
						
						return auditEvents;
					}
					
					 // True unless this modify cleared a due date, so a plain archive, a missing
					 // descriptor or an unchanged group all skip the save.
					 @Override
						public boolean isNonSavingArchiveAction() {
							return ! needToSave;
						}
				};
			}
		};
		
		/**
		 * Each constant builds a fresh command from the parsed params.
		 */
		protected abstract ApprovalCommand create(ApprovalParams params)  throws TeamRepositoryException;
	}
	
	/**
	 * Each array element gives a comment text and an optional epoch-millisecond timestamp, and
	 * text that fails to parse adds nothing. newApprovalDescriptor selects create or edit
	 * permission, which is checked for each comment before it is appended.
	 */
	protected void addCommentsToWi(IQualityApproval workitem, String comments, String type, String descriptorName, boolean newApprovalDescriptor, List<String> auditEvents, IPermissionService permissionSvc, IProcessArea processArea) throws TeamRepositoryException {
		
		JSONArray _commentsArray=null;
		try {
			_commentsArray = JSONArray.parse(new StringReader(comments));
		} catch (IOException e) {
			// if it couldn't parse the comments properly, just return and don't save the comment.
			return;
		}
		// An empty array adds nothing and checks no permission.
		if (_commentsArray!=null && _commentsArray.size()>0){
		for (Iterator it=_commentsArray.iterator(); it.hasNext();) {
		
			JSONObject commentJSON = (JSONObject)it.next();
			String commentText = RestUtils.getString(commentJSON,"comment");
			Long commentTime =RestUtils.getLong(commentJSON,"timestamp");
			String newCommentText=commentText;
			String action="create";
			if (!newApprovalDescriptor){
				action="edit";
			}
			permissionSvc.assertPermissionProcessArea(processArea.getItemId().getUuidValue(), "com.ibm.rqm.process.approval.save", action);
			// The author is always the authenticated user, whoever wrote the entry.
			IContributor commenter = autenticatedUser;
			
			IComment comment = workitem.getComments().createComment(commenter, XMLString.createFromPlainText(newCommentText));
			// A timestamp overrides the creation date through the internal Comment type; for
			// example, 1000 gives a date 1000 ms after the epoch. Without one, the date set by
			// createComment remains.
			if (commentTime!=null){
			 	Timestamp ts = new Timestamp(commentTime);
			  ((Comment)comment).setCreationDate(ts);
			}
		    workitem.getComments().append(comment);
		    // Kept in approvalDescriptorNewComment so callers can reach the comments this command
		    // added.
		    approvalDescriptorNewComment.add(comment);
		    auditEvents.add(Messages.getClientString("Process_ApprovalRestService_Audit_comment", new Object[] {type, descriptorName, commenter.getName(), commenter.getUserId(), newCommentText}));
		}
	}
	}

    /**
     * Returns null for null or empty text, and also when parsing fails, after printing the stack
     * trace. update and findApprovals treat null as no entries.
     */
    static JSONArray getJSONArray(String arrayText) { 
    	JSONArray array = null; 
		if (arrayText != null && arrayText.length() > 0) {
			try {
				array = (JSONArray) JSONArray.parse(new StringReader(arrayText));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} return array; 
	}

    /**
     * Returns, in request order, the approval from dApprovals for each user id that matches,
     * skipping ids that match nothing. A null array gives an immutable empty list; otherwise a new
     * ArrayList is returned.
     */
    static List<IApproval> findApprovals(JSONArray approvalArray, List<IApproval> dApprovals) { 
    	List<IApproval> approvals = new ArrayList<IApproval>(); 
    	if (approvalArray == null) {
    		return Collections.emptyList(); 
    	}
		
		for (Iterator it=approvalArray.iterator(); it.hasNext();) {
			
			JSONObject approverJSON = (JSONObject)it.next();

			String ownerId = RestUtils.getString(approverJSON, "user");
			
			for (IApproval candidate : dApprovals) {
				
				UUID uuid = candidate.getApprover().getItemId();
				
				// Compares the user string with the UUID text case-insensitively, and stops at the
				// first approval that matches.
				boolean found = ownerId.equalsIgnoreCase(uuid.getUuidValue());
				if (found) {
					approvals.add(candidate);
					break;
				}
			}
		}
		
		return approvals; 
	}
}
