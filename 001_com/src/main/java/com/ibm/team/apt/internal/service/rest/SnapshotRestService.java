package com.ibm.team.apt.internal.service.rest;

import com.ibm.team.apt.api.common.UIItemHandle;
import com.ibm.team.apt.api.common.internal.Flags;
import com.ibm.team.apt.common.IIterationPlanRecord;
import com.ibm.team.apt.common.IIterationPlanRecordHandle;
import com.ibm.team.apt.internal.common.nucleus.IterationPlanRecord;
import com.ibm.team.apt.internal.common.nucleus.IterationPlanRecordHandle;
import com.ibm.team.apt.internal.common.plansnapshot.EstimateRollUp;
import com.ibm.team.apt.internal.common.plansnapshot.IterationBaselineMember;
import com.ibm.team.apt.internal.common.plansnapshot.PlanSnapshot;
import com.ibm.team.apt.internal.common.plansnapshot.PlanSnapshotHandle;
import com.ibm.team.apt.internal.common.plansnapshot.PlanSnapshotType;
import com.ibm.team.apt.internal.common.plansnapshot.PlansnapshotFactory;
import com.ibm.team.apt.internal.common.plansnapshot.ProcessItemBaselineMember;
import com.ibm.team.apt.internal.common.plansnapshot.SizeRollUp;
import com.ibm.team.apt.internal.common.plansnapshot.WorkItemBaselineMember;
import com.ibm.team.apt.internal.common.plansnapshot.query.BasePlanSnapshotQueryModel;
import com.ibm.team.apt.internal.common.rcp.IIterationPlanService;
import com.ibm.team.apt.internal.common.rcp.IPlanningItemStore;
import com.ibm.team.apt.internal.common.rcp.ISnapshotService;
import com.ibm.team.apt.internal.common.rest.dto.IterationItemDTO;
import com.ibm.team.apt.internal.common.rest.dto.IterationPlanDTO;
import com.ibm.team.apt.internal.common.rest.dto.RestFactory;
import com.ibm.team.apt.internal.common.rest.dto.WorkItemDTO;
import com.ibm.team.apt.internal.common.rest.resource.dto.OperationReportDTO;
import com.ibm.team.apt.internal.common.rest.resource.dto.ResourceFactory;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.CompareSnapshotComparisonMemberDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.CompareSnapshotDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.CompareSnapshotMemberDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.EstimateRollUpDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.IterationMemberDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.IterationScheduleValidationDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.ProcessItemDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.SizeRollUpDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.SnapshotDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.SnapshotFactory;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.SnapshotListDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.SnapshotNamesListDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.SnapshotSaveDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.SnapshotSaveResultDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.WorkItemMemberDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.WorkItemScheduleDTO;
import com.ibm.team.apt.internal.common.rest.snapshot.dto.WorkItemScheduleListDTO;
import com.ibm.team.apt.internal.common.util.SerializeHelper;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializer;
import com.ibm.team.apt.internal.service.utils.ReferenceUtils;
import com.ibm.team.foundation.service.IFoundationServerService;
import com.ibm.team.foundation.service.IServerLabelProvider;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

public class SnapshotRestService extends AbstractService implements ISnapshotRestService {

	public enum Type {
		Server,
		Iteration,
		None,
		Summary
	};
	
	
	/**
	 * The snapshot delete operation is used to delete a set of snapshots.
	 * 
	 * @param deleteParams
	 *            The ids of the snapshots to delete.
	 * @throws TeamRepositoryException
	 */
	public void postDeleteSnapshots(SnapshotDeleteParams deleteParams) throws TeamRepositoryException {
		for (String snapshotId : deleteParams.snapshotIds) {
			PlanSnapshotHandle snapshotHandle = getSnapshotHandle(snapshotId);
			getSnapshotService().delete(snapshotHandle);
		}
	}

	/**
	 * The snapshot update operation is used to change the metadata of a snapshot.
	 * 
	 * @param updateParams
	 *            The update parameters that contain the name and comment to update.
	 * @return returns snapshot save result
	 * @throws TeamRepositoryException
	 */
	public SnapshotSaveResultDTO postUpdateSnapshot(SnapshotUpdateParams updateParams) throws TeamRepositoryException {
		PlanSnapshot snapshot = getSnapshotService().fetchSnapshot(getSnapshotHandle(updateParams.snapshotId));
		Boolean isSnapshotEdited = false;
		String previousSnapshot = null;

		// The stored state id must equal the one the client last read; otherwise the update is
		// refused. This stops a client from overwriting changes saved since it loaded the
		// snapshot.
		if (!((PlanSnapshot) snapshot).getStateId().getUuidValue().equals(updateParams.stateId)) {
			String message = NLS.bind(Messages.getServerString("SnapshotRestService.STALE_DATA_EXCEPTION"), //$NON-NLS-1$
					updateParams.stateId);
			throw new TeamRepositoryException(message);
		}

		PlanSnapshotType type = null;
		PlanSnapshotType typeToDelete = null;

		// All edits go to a working copy; the fetched snapshot itself is never modified.
		snapshot = (PlanSnapshot) snapshot.getWorkingCopy();
		
		// A non-empty JSON value means a full re-save: it replaces the metadata, the plan link and
		// all members, and it resets the creator and creation date to the current user and time.
		// Without a JSON value, only the name, comment and type given in the parameters are
		// applied.
		if(updateParams.jsonValue != null && updateParams.jsonValue.length() != 0) {			
			JSONObject jsonObject = parseJSONParameter(updateParams.jsonValue);
			snapshot.setName((String) jsonObject.get("name"));
			snapshot.setComment((String) jsonObject.get("comment"));
		
			snapshot.setCreator(getAuthenticatedContributor());
			snapshot.setCreationDate(new Timestamp(Calendar.getInstance().getTimeInMillis()));
			
			JSONObject jsonPlanItem = (JSONObject) getParameter(jsonObject, "planItem");
			String itemId = (String) getParameter(jsonPlanItem, "itemId");
			String stateId = (String) getParameter(jsonPlanItem, "stateId");
			IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle) createHandle(IIterationPlanRecord.ITEM_TYPE,
					UUID.valueOf(itemId), UUID.valueOf(stateId));
			
			snapshot.setPlan(planHandle);
			snapshot.setPlanStateId(planHandle.getStateId());
			
			ProcessItemBaselineMember processItemMember = createProcessItemMember(jsonObject);
			
			// In the JSON path, the type in the JSON overrides any type passed in the parameters.
			// If the JSON has no type, updateParams.type becomes null and the snapshot's type is
			// left unchanged.
			updateParams.type = (String) jsonObject.get("type");
			if (updateParams.type != null && updateParams.type.length() > 0) {
				// Fetch the current snapshot type in order to delete or update it.
				//
				if (!updateParams.type.equals("com.ibm.team.apt.plansnapshot.regular")) {
					PlanSnapshotType previous = getSnapshotService().fetchSnapshotTypeForId(updateParams.type, snapshot.getPlan());
					if (previous != null) {
						previousSnapshot = previous.getSnapshot().getItemId().getUuidValue();
					}
				}
				type = createPlanSnapshotType(updateParams.type, snapshot.getPlan());
				
				// The type the snapshot holds now is removed on save unless it is the same item as
				// the new type. Keeping the same item avoids deleting and recreating it. For the
				// regular type the new type is null, so any special type the snapshot held is
				// dropped.
				typeToDelete = getSnapshotService().fetchPlanSnapshotType(snapshot);
				
				if (typeToDelete != null && type != null && typeToDelete.sameItemId(type)) {
					typeToDelete = null;
				}				
				isSnapshotEdited = true;
			}
			
			List<WorkItemBaselineMember> workItemMembers = createWorkItemMembers(jsonObject);
			List<IterationBaselineMember> iterationMembers = createIterationMembers(jsonObject);
			
			snapshot = getSnapshotService().saveSnapshot(snapshot, processItemMember, workItemMembers, iterationMembers, type, typeToDelete);
			
		} else {
			// A null name or comment means "leave unchanged". The snapshot is saved only when
			// something actually differs or a type was given.
			if (updateParams.name != null && !snapshot.getName().equals(updateParams.name)) {
				snapshot.setName(updateParams.name);
				isSnapshotEdited = true;
			}
			if (updateParams.comment != null
					&& !updateParams.comment.equals(snapshot.getComment())) {
				snapshot.setComment(updateParams.comment);
				isSnapshotEdited = true;
			}
			
			if (updateParams.type != null && updateParams.type.length() > 0) {
				// Fetch the current snapshot type in order to delete or update it.
				//
				if (!updateParams.type.equals("com.ibm.team.apt.plansnapshot.regular")) {
					PlanSnapshotType previous = getSnapshotService().fetchSnapshotTypeForId(updateParams.type, snapshot.getPlan());
					if (previous != null) {
						previousSnapshot = previous.getSnapshot().getItemId().getUuidValue();
					}
				}
				type = createPlanSnapshotType(updateParams.type, snapshot.getPlan());
					
				typeToDelete = getSnapshotService().fetchPlanSnapshotType(snapshot);
				
				if (typeToDelete != null && type != null && typeToDelete.sameItemId(type)) {
					typeToDelete = null;
				}
				
				isSnapshotEdited = true;
			}
			
			// With nothing edited, no save happens and the result is built from the unsaved
			// working copy.
			if (isSnapshotEdited) {
				snapshot = getSnapshotService().save(snapshot, type, typeToDelete);
			}
		}
		return createSnapshotSaveResultDTO(snapshot, previousSnapshot);
	}

	/**
	 * Parse a JSON parameter and return a JSONObject
	 * @param jsonValue to parse
	 * @return newly created JSONonbject of the JSON value
	 * @throws TeamRepositoryException
	 */
	private JSONObject parseJSONParameter(String jsonValue) throws TeamRepositoryException {
		try {
			if(jsonValue != null && jsonValue.length() > 0) {
				JSONObject jsonObject;
				jsonObject = JSONObject.parse(new StringReader(jsonValue));
				if (JSONObject.isValidObject(jsonObject)) {
					return jsonObject;
				}
			}
		} catch (IOException ioException) {
			throw new TeamRepositoryException(ioException.getMessage());
		}
		String len = jsonValue != null ? Integer.toString(jsonValue.length()) : "-";
		String value = jsonValue != null ? jsonValue : "";
		throw new TeamRepositoryException(NLS.bind(Messages.getServerString("SnapshotRestService.INVALID_JSON_PARAMETER"), len, value));
	}
	
	/**
	 * The snapshot create operation to create a snapshot based on the current plan
	 * 
	 * @param createParams
	 * 	 		The create parameters containing the JSON value of the snapshot to create
	 * @return returns snapshot create result
	 * @throws TeamRepositoryException
	 */
	public SnapshotSaveResultDTO postCreateSnapshot(SnapshotCreateParams createParams) throws TeamRepositoryException {

		JSONObject jsonObject = parseJSONParameter(createParams.jsonValue);		
		PlanSnapshot snapshot = createPlanSnapshot(jsonObject);
		ProcessItemBaselineMember processItemMember = createProcessItemMember(jsonObject);
		
		String strType = (String) jsonObject.get("type");
		
		String previousSnapshotId = null;
		
		// strType must be present in the JSON, because a missing type fails here. Creating never
		// removes a type (the last argument is null); the service receives the new type, and the
		// snapshot that held it before is reported back as previousSnapshotId.
		if (!strType.equals("com.ibm.team.apt.plansnapshot.regular")) {
			// Fetch the current snapshot type in order to update it
			//
			PlanSnapshotType previous = getSnapshotService().fetchSnapshotTypeForId(strType, snapshot.getPlan());
			if (previous != null) {
				previousSnapshotId = previous.getSnapshot().getItemId().getUuidValue();
			}
		}
		
		PlanSnapshotType snapshotType = createPlanSnapshotType(strType, snapshot.getPlan());
		
		List<WorkItemBaselineMember> workItemMembers = createWorkItemMembers(jsonObject);
		List<IterationBaselineMember> iterationMembers = createIterationMembers(jsonObject);
		
		snapshot = getSnapshotService().saveSnapshot(snapshot, processItemMember, workItemMembers, iterationMembers, snapshotType, null);
			
		SnapshotSaveResultDTO snapshotSaveResultDTO = createSnapshotSaveResultDTO(snapshot, previousSnapshotId);
		
		return snapshotSaveResultDTO;
	}

	Timestamp getDate(Long strDate) {
		if (strDate != null) {
			return new Timestamp(strDate);
		}
		return null;
	}
	
	/**
	 * The snapshot compare operation to compare two snapshots (If one of the compare Ids is the current plan, 
	 * the JSON value in the parameter is used to create one of the snapshots to compare 
	 * 
	 * @param compareParams
	 * 	 		The create parameters containing the ids of two snapshots to compare and a JSON value 
	 * 			of a snapshot to create in place of an Id 
	 * @return returns snapshot comparison result
	 * @throws TeamRepositoryException
	 */
	public CompareSnapshotDTO postCompareSnapshot(SnapshotCompareParams compareParams) throws TeamRepositoryException {
		if (compareParams.firstSnapshotId == null || compareParams.secondSnapshotId == null) {
			throw new TeamRepositoryException(Messages.getServerString("SnapshotRestService.INVALID_IDENTIFIER"));
		}
		
		CompareSnapshotMember secondSnapshotMember = null;
		CompareSnapshotMember firstSnapshotMember = null;
		PlanSnapshot firstsnapshot = null;
		
		// The current-plan marker stands for the live plan, which has no stored snapshot. For that
		// side, the compare member is built from the JSON value instead of being loaded.
		if (!compareParams.firstSnapshotId.equals("com.ibm.team.apt.ui.snapshots.rows.currentplan")){
			firstsnapshot = loadPlanSnapshot(compareParams.firstSnapshotId);
			firstSnapshotMember = createSnapshotCompareMember(firstsnapshot);
		}
		if (!compareParams.secondSnapshotId.equals("com.ibm.team.apt.ui.snapshots.rows.currentplan")) {
			PlanSnapshot secondsnapshot = loadPlanSnapshot(compareParams.secondSnapshotId);
			//if first id is current plan or first snapshot created after the second snapshot, then reverse them
			if (firstsnapshot == null || secondsnapshot.getCreationDate().before(firstsnapshot.getCreationDate())) {
				secondSnapshotMember = firstSnapshotMember;
				firstSnapshotMember = createSnapshotCompareMember(secondsnapshot);
			} else {
				secondSnapshotMember = createSnapshotCompareMember(secondsnapshot);
			}
		}
				
		// When either id is the current plan, the member built from the JSON always takes the
		// second slot, so the live plan always compares as the newer side. If both ids are the
		// current plan, the first member stays null.
		if(compareParams.firstSnapshotId.equals("com.ibm.team.apt.ui.snapshots.rows.currentplan") ||  compareParams.secondSnapshotId.equals("com.ibm.team.apt.ui.snapshots.rows.currentplan")){
			JSONObject jsonObject = parseJSONParameter(compareParams.jsonValue);
			secondSnapshotMember = createSnapshotCompareMember(jsonObject);
		}

		return createSnapshotComparisonDTO(firstSnapshotMember, secondSnapshotMember);
	}

	/**
     * Load a plan snapshot given a snapshot id
     * @param snapshotId to load the snapshot
     * @return returns the plan snapshot for given id         
     */
    private PlanSnapshot loadPlanSnapshot (String snapshotId) throws TeamRepositoryException{
		PlanSnapshotHandle planSnapshotHandle = PlansnapshotFactory.eINSTANCE.createPlanSnapshotHandle();
		planSnapshotHandle.setItemId(UUID.valueOf(snapshotId));
		return getSnapshotService().fetchSnapshot(planSnapshotHandle);
    }
    
	/**
	 * Create a new snapshot compare member for given plan snapshot
	 * @param planSnapshot plan snapshot for creating compare member
	 * @return returns the newly created snapshot compare member         
	 * @throws TeamRepositoryException
	 */
	private CompareSnapshotMember createSnapshotCompareMember(PlanSnapshot planSnapshot) throws TeamRepositoryException {
		CompareSnapshotMember snapshotCompareMember = new CompareSnapshotMember();

		snapshotCompareMember.name = planSnapshot.getName();
		snapshotCompareMember.id = planSnapshot.getItemId().getUuidValue();
		snapshotCompareMember.modifiedDate = planSnapshot.getModified();
		// A snapshot that has never been modified shows its creation date as the modification
		// date.
		if (snapshotCompareMember.modifiedDate == null) {
			snapshotCompareMember.modifiedDate = planSnapshot.getCreationDate();
		}
		
		ProcessItemBaselineMember processItemMember = getSnapshotService().fetchProcessItemInSnapshot(planSnapshot);
		// Rollups are read only when the iteration and its estimate rollup still exist. When
		// either is missing, the dates and counts keep their zero defaults, and the member still
		// gets its work items.
		if (processItemMember != null && getRepositoryItemService().itemExists(processItemMember.getItem())) {
			IIteration iteration = (IIteration) getRepositoryItemService().fetchItem(processItemMember.getItem(),
					IRepositoryItemService.COMPLETE);
			if (iteration != null && processItemMember.getEstimateRollUp() != null
				&& getRepositoryItemService().itemExists(processItemMember.getEstimateRollUp())) {
				
				populateProcessItemsInSnapshotCompareMember(snapshotCompareMember, processItemMember);
				
				EstimateRollUp estimateRollUp = (EstimateRollUp) getRepositoryItemService().fetchItem(
						processItemMember.getEstimateRollUp(), IRepositoryItemService.COMPLETE);
				populateEstimateRollUpInSnapshotCompareMember(snapshotCompareMember, estimateRollUp);
				
				if (processItemMember.getSizeRollUp() != null
						&& getRepositoryItemService().itemExists(processItemMember.getSizeRollUp())) {
					SizeRollUp sizeRollUp = (SizeRollUp) getRepositoryItemService().fetchItem(processItemMember.getSizeRollUp(),
							IRepositoryItemService.COMPLETE);
					populateSizeRollUpInSnapshotCompareMember(snapshotCompareMember, sizeRollUp);
				}
			}
		}
		
		List<WorkItemBaselineMember> workItemMembers = getSnapshotService().fetchWorkItemsInSnapshot(planSnapshot);
		populateWorkItemsInSnapshotCompareMember(snapshotCompareMember, workItemMembers);
		
		// notAccessibleCount is set only for stored snapshots; a member built from the live plan
		// always reports 0.
		snapshotCompareMember.notAccessibleCount =  getSnapshotService().getWorkItemsNotAccessibleCount(planSnapshot);

		return snapshotCompareMember;
	}
	
	/**
	 * Create a new snapshot compare member for given snapshot JSON parameter
	 * @param jsonObject JSON snapshot to create
	 * @return returns a snapshot compare member for given JSON value
	 * @throws TeamRepositoryException
	 */
	private CompareSnapshotMember createSnapshotCompareMember(JSONObject jsonObject) throws TeamRepositoryException {
		CompareSnapshotMember snapshotCompareMember = new CompareSnapshotMember();
		PlanSnapshot planSnapshot = createPlanSnapshot(jsonObject);
		snapshotCompareMember.name = planSnapshot.getName();
		// The live-plan member uses the current-plan marker as its id and the current time as its
		// date, so the client can recognise it and sort it as newest.
		snapshotCompareMember.id = "com.ibm.team.apt.ui.snapshots.rows.currentplan";
		snapshotCompareMember.modifiedDate = new Timestamp (Calendar.getInstance().getTimeInMillis());
		
		ProcessItemBaselineMember processItemMember = createProcessItemMember(jsonObject);
		if (processItemMember != null) {
			populateProcessItemsInSnapshotCompareMember(snapshotCompareMember, processItemMember);
			
			// These rollups are objects created from the JSON, not stored items, so they are used
			// directly without any existence check or fetch.
			EstimateRollUp estimateRollUp = (EstimateRollUp) processItemMember.getEstimateRollUp();
			populateEstimateRollUpInSnapshotCompareMember(snapshotCompareMember, estimateRollUp);
	
			SizeRollUp sizeRollUp = (SizeRollUp) processItemMember.getSizeRollUp();
			populateSizeRollUpInSnapshotCompareMember(snapshotCompareMember, sizeRollUp);
		}
				
		List<WorkItemBaselineMember> workItemMembers = createWorkItemMembers(jsonObject);
		populateWorkItemsInSnapshotCompareMember(snapshotCompareMember, workItemMembers);

		return snapshotCompareMember;
	}
	
	/**
	 * Create a new snapshot type for given type string and snapshot type item handle
	 * @param snapshotTypeId snapshot type string for the new snapshot type
	 * @param planHandle item handle for the new snapshot type
	 * @return newly created plan snapshot type for type and item handle
	 * @throws TeamRepositoryException if an error occurs
	 */
	private PlanSnapshotType createPlanSnapshotType(String snapshotTypeId, IItemHandle planHandle) throws TeamRepositoryException {
		PlanSnapshotType snapshotType = null;
		// A null, empty or regular type yields no type object; a regular snapshot simply has no
		// PlanSnapshotType.
		if (snapshotTypeId != null && snapshotTypeId.length() > 0) {
			if (!"com.ibm.team.apt.plansnapshot.regular".equals(snapshotTypeId)) {
				snapshotType = getSnapshotService().createPlanSnapshotType(snapshotTypeId, planHandle);
			}
		}
		return snapshotType;
	}
	
	/**
	 * Create a plan snapshot given a JSON object
	 * @param jsonObject to retrieve plan snapshot data from
	 * @return newly created plan snapshot for provided data
	 * @throws TeamRepositoryException if error occurs
	 */
	private PlanSnapshot createPlanSnapshot(JSONObject jsonObject) throws TeamRepositoryException {
		
		PlanSnapshot snapshot = getSnapshotService().createPlanSnapshot();		
		snapshot.setName((String) jsonObject.get("name"));
		snapshot.setComment((String) jsonObject.get("comment"));
		snapshot.setContextId(IContext.PUBLIC);
		snapshot.setCreator(getAuthenticatedContributor());
		snapshot.setCreationDate(new Timestamp(Calendar.getInstance().getTimeInMillis()));
		
		// planItem with itemId and stateId is required. Because UUID.valueOf is called directly, a
		// missing id fails here, unlike the optional ids read through createUUID.
		JSONObject jsonPlanItem = (JSONObject) getParameter(jsonObject, "planItem");
		String itemId = (String) getParameter(jsonPlanItem, "itemId");
		String stateId = (String) getParameter(jsonPlanItem, "stateId");
		IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle) createHandle(IIterationPlanRecord.ITEM_TYPE,
				UUID.valueOf(itemId), UUID.valueOf(stateId));
		
		snapshot.setPlan(planHandle);
		snapshot.setPlanStateId(planHandle.getStateId());
		
		snapshot.setModified(new Timestamp(Calendar.getInstance().getTimeInMillis()));
		return snapshot;
	}

	/**
	 * Create a process item baseline member given a JSON object
	 * @param jsonObject to retrieve process item data from
	 * @return newly created process item baseline member for provided data
	 * @throws TeamRepositoryException if error occurs
	 */
	private ProcessItemBaselineMember createProcessItemMember(JSONObject jsonObject) throws TeamRepositoryException {
		
		// Every processItem field is optional. A missing teamCapacity becomes 0, and a missing
		// rollup object becomes a rollup with all counts set to 0.
		JSONObject jsonProcessItem = (JSONObject) getParameter(jsonObject, "processItem");
		
		UUID piItemId = createUUID((String) getParameter(jsonProcessItem, "itemId"));
		UUID piStateId = createUUID((String) getParameter(jsonProcessItem, "stateId"));
		Long piTeamCapacity = (Long) getParameter(jsonProcessItem, "teamCapacity");
		piTeamCapacity =  (piTeamCapacity != null) ? piTeamCapacity : 0;
		JSONObject jsonRollUp = (JSONObject)getParameter(jsonProcessItem, "estimateRollUp");
		JSONObject jsonSizeRollUp = (JSONObject)getParameter(jsonProcessItem, "sizeRollUp");
		Timestamp piStartD = getDate((Long)getParameter(jsonProcessItem, "scheduledStart"));
		Timestamp piEndD = getDate((Long)getParameter(jsonProcessItem, "scheduledEnd"));

		ProcessItemBaselineMember processItemMember = null;
		// Yields null unless both ids are present and the fetched item is an iteration. Callers
		// treat null as "no process item".
		if (piItemId != null && piStateId != null) {
			IProcessItemHandle processItemHandle = (IProcessItemHandle) createHandle(IIteration.ITEM_TYPE, piItemId, piStateId);
			processItemHandle = (IProcessItemHandle) getRepositoryItemService().fetchItem(processItemHandle,
					IRepositoryItemService.COMPLETE);
			if (processItemHandle instanceof IIterationHandle) {
				// Capacity arrives as a JSON long and is narrowed to int. Values beyond the int
				// range wrap rather than failing.
				processItemMember = getSnapshotService().createProcessItemBaselineMember(processItemHandle, piStateId,
						(int) (long) piTeamCapacity, createRollUp(jsonRollUp), createSizeRollUp(jsonSizeRollUp), piStartD,
						piEndD);
			}
		}
		return processItemMember;
	}

	/**
	 * Create list of work item baseline members given a JSON object
	 * @param jsonObject to retrieve work item data from
	 * @return newly created list of work item baseline members for provided data
	 * @throws TeamRepositoryException if error occurs
	 */
	private List<WorkItemBaselineMember> createWorkItemMembers(JSONObject jsonObject) throws TeamRepositoryException {
		List<WorkItemBaselineMember> workItemMembers = new ArrayList<WorkItemBaselineMember>();
		JSONArray jsonWorkItems = (JSONArray)getParameter(jsonObject, "workItems");
		if (jsonWorkItems != null) {
			for (Object workItemObject : jsonWorkItems) {
				JSONObject json = (JSONObject)workItemObject;
				
				String itemId = (String)getParameter(json, "itemId");
				String stateId = (String)getParameter(json, "stateId");
				Long duration = (Long)getParameter(json, "duration");
				// A missing duration defaults to 1, not 0. Like capacity, it is narrowed to int.
				duration = (duration != null) ? duration : 1L;
				Timestamp startDate = getDate((Long)getParameter(json, "scheduledStart"));
				Timestamp endDate = getDate((Long)getParameter(json, "scheduledEnd"));
				JSONObject jsonRollUp  = (JSONObject)getParameter(json, "estimateRollUp");
				EstimateRollUp estimateRollup = createRollUp(jsonRollUp);
				IWorkItemHandle workItemHandle = (IWorkItemHandle) createHandle(IWorkItem.ITEM_TYPE, createUUID(itemId), createUUID(stateId));
				
				// Every element of workItems must be a JSON object, or the cast above fails for
				// the whole request. An absent workItems array yields an empty list.
				if (workItemHandle instanceof IWorkItemHandle) {
					WorkItemBaselineMember wibm = getSnapshotService().createWorkItemBaselineMember(
							workItemHandle, createUUID(stateId), startDate, endDate, (int)(long)duration, estimateRollup);
					workItemMembers.add(wibm);
				}
			}
		} else {
			return workItemMembers;
		}
		return workItemMembers;
	}

	
	/**
	 * Create list of iteration baseline members given a JSON object
	 * @param jsonObject to retrieve iteration data from
	 * @return newly created list of iteration baseline members for provided data
	 * @throws TeamRepositoryException if error occurs
	 */
	private List<IterationBaselineMember> createIterationMembers(JSONObject jsonObject) throws TeamRepositoryException {
		List<IterationBaselineMember> iterationMembers = new ArrayList<IterationBaselineMember>();
		// Same contract as the work items: an absent array gives an empty list, and each element
		// needs an itemId and stateId for a usable handle.
		JSONArray jsonIterations = (JSONArray) getParameter(jsonObject, "iterations");
		if (jsonIterations != null) {
			for (Object iterationObject : jsonIterations) {
				JSONObject jsonIteration = (JSONObject) iterationObject;
								
				String itemId = (String) getParameter(jsonIteration, "itemId");
				String stateId = (String) getParameter(jsonIteration, "stateId");
				Timestamp tStart = getDate((Long) getParameter(jsonIteration, "scheduledStart"));
				Timestamp tEnd = getDate((Long) getParameter(jsonIteration, "scheduledEnd"));
				JSONObject jsonRollUp = (JSONObject) getParameter(jsonIteration, "estimateRollUp");
				EstimateRollUp estimateRollUp = createRollUp(jsonRollUp);
				JSONObject jsonSizeRollUp = (JSONObject) getParameter(jsonIteration, "sizeRollUp");
				SizeRollUp sizeRollUp = createSizeRollUp(jsonSizeRollUp);
				
				IIterationHandle iterationHandle = (IIterationHandle) createHandle(IIteration.ITEM_TYPE, createUUID(itemId),
						createUUID(stateId));
				
				if (iterationHandle instanceof IIterationHandle) {
					IterationBaselineMember pbm = getSnapshotService().createIterationBaselineMember(iterationHandle,
							createUUID(stateId), tStart, tEnd, estimateRollUp, sizeRollUp);
					iterationMembers.add(pbm);
				}
			}
		} else {
			return iterationMembers;
		}
		return iterationMembers;
	}

	/**
	 * Create a size roll up given a JSON object
	 * @param jsonRollUp to retrieve size roll up data from
	 * @return newly created size roll up for provided data
	 * @throws TeamRepositoryException if error occurs
	 */
	private SizeRollUp createSizeRollUp(JSONObject jsonRollUp) throws TeamRepositoryException {
		
		Long size = (Long) getParameter(jsonRollUp, "size");
		Long sizedCount = (Long) getParameter(jsonRollUp, "sizedCount");
		Long sizeCompleted = (Long) getParameter(jsonRollUp, "sizeCompleted");
		Long inProgressCount = (Long) getParameter(jsonRollUp, "inProgressCount");
		Long resolvedCount = (Long) getParameter(jsonRollUp, "resolvedCount");
		Long newCount = (Long) getParameter(jsonRollUp, "newCount");
		Long projection = (Long) getParameter(jsonRollUp, "projection");
		String unit = (String) getParameter(jsonRollUp, "unit");
		
		size =  (size != null) ? size : 0L;
		sizedCount = (sizedCount != null) ? sizedCount : 0L;
		sizeCompleted = (sizeCompleted != null) ? sizeCompleted : 0L;
		newCount = (newCount != null) ? newCount : 0L;
		inProgressCount = (inProgressCount != null) ? inProgressCount : 0L;
		resolvedCount = (resolvedCount != null) ? resolvedCount : 0L;
		projection = (projection != null) ? projection : 0L;
		unit = (unit != null) ? unit : "--";
				
		ISnapshotService snapshotService = getSnapshotService();
		SizeRollUp sizeRollUp = null;

		sizeRollUp = snapshotService.createSizeRollUp(size, sizedCount, sizeCompleted, projection, newCount,
				inProgressCount, resolvedCount, unit);
		return sizeRollUp;
	}
	
	/**
	 * Create an estimate roll up given a JSON object
	 * @param jsonRollUp to retrieve roll up data from
	 * @return newly created estimate roll up for provided data
	 * @throws TeamRepositoryException if error occurs
	 */
	private EstimateRollUp createRollUp(JSONObject jsonRollUp) throws TeamRepositoryException {
			
		Long work = (Long) getParameter(jsonRollUp, "work");
		Long workCompleted = (Long) getParameter(jsonRollUp, "workCompleted");
		Long estimatedCount = (Long) getParameter(jsonRollUp, "estimatedCount");
		Long inProgressCount = (Long) getParameter(jsonRollUp, "inProgressCount");
		Long resolvedCount = (Long) getParameter(jsonRollUp, "resolvedCount");
		Long newCount = (Long) getParameter(jsonRollUp, "newCount");
		Long projection = (Long) getParameter(jsonRollUp, "projection");
		Timestamp actualStart = getDate((Long) getParameter(jsonRollUp, "actualStart"));
		Timestamp actualEnd = getDate((Long) getParameter(jsonRollUp, "actualEnd"));

		// Absent counts default to 0. The actual start and end stay null when absent, because
		// getDate passes null through.
		work = (work != null) ? work : 0L;
		workCompleted = (workCompleted != null) ? workCompleted : 0L;
		newCount = (newCount != null) ? newCount : 0L;
		inProgressCount = (inProgressCount != null) ? inProgressCount : 0L;
		resolvedCount = (resolvedCount != null) ? resolvedCount : 0L;
		estimatedCount = (estimatedCount != null) ? estimatedCount : 0L;
		projection = (projection != null) ? projection : 0L;
		
		ISnapshotService snapshotService = getSnapshotService();
		EstimateRollUp estimateRollUp = null;

		estimateRollUp = snapshotService.createEstimateRollUp(work, workCompleted, projection, newCount, inProgressCount,
				resolvedCount, estimatedCount, actualStart, actualEnd);
		return estimateRollUp;
	}
	
	/**
	 * Null or empty means "no id" and gives null. Any other text must be a valid UUID or
	 * UUID.valueOf throws.
	 */
	private UUID createUUID(String uuidValue) throws TeamRepositoryException {
		if (uuidValue == null || uuidValue.length() == 0) {
			return null;
		} else {
			return UUID.valueOf(uuidValue);
		}
	}

	/**
	 * Makes nested lookups null-tolerant: a missing parent object reads as missing fields, so
	 * optional JSON sections need no separate checks.
	 */
	private Object getParameter(JSONObject json, String field) {
		return (json != null) ? json.get(field) : null;
	}

	private IAuditableHandle createHandle(IItemType type, UUID itemId, UUID stateId) {
		return getAuditableServer().createAuditableHandle(type, itemId, stateId);
	}
	
	
	/**
	 * Working data for one side of a comparison. Numbers default to 0 and lists to null until
	 * populated. workItemMap is keyed by work item id to find items present in the other side.
	 */
	private class CompareSnapshotMember {
		
		public String name = null;
		public String id = null;
	
		public Date iterationStartDate = null;
		public Date iterationEndDate = null;
		public Date scheduledStartDate = null;
		public Date scheduledEndDate = null;
		
		public long sizeLeft = 0;
		public long sizeCompleted = 0;
		public String unit = "";
		
		public long workLeft = 0;
		public long workCompleted = 0;
		
		public long totalCount = 0;
		public long newCount = 0;
		public long inProgressCount = 0;
		public long resolvedCount = 0;
		public long estimatedCount = 0;		
		public long notAccessibleCount = 0;
		
		public List<WorkItemMemberDTO> workItems = null;
		public Map<String, WorkItemDTO> workItemMap = null;
		
		/**
		 * The modification date, falling back to the creation date for stored snapshots and set to
		 * the current time for the live plan.
		 */
		Timestamp modifiedDate = null;
	}

	/**
	 * Gets a snapshot.
	 * 
	 * @param params
	 *            The query parameters of the lookup, which should contain the ID of the snapshot
	 * @return The queried snapshot.
	 */
	public SnapshotDTO getSnapshot(SnapshotGetParams params) throws TeamRepositoryException {
		
		PlanSnapshotHandle snapshotHandle = PlansnapshotFactory.eINSTANCE.createPlanSnapshotHandle();
		snapshotHandle.setItemId(UUID.valueOf(params.snapshotId));
		PlanSnapshot snapshot = getSnapshotService().fetchSnapshot(snapshotHandle);
		
		return createSnapshotDTO(snapshot);
	}

	/**
	 * Get snapshots for a plan
	 * 
	 * @param params
	 *            The query parameters of the lookup, which should contain the ID of the plan
	 * @return The snapshots associated with the plan.
	 */
	public SnapshotListDTO getSnapshotsForPlan(SnapshotForPlanGetParams params) throws TeamRepositoryException {

		IterationPlanRecordHandle planHandle = (IterationPlanRecordHandle) getAuditableServer().createAuditableHandle(
				IIterationPlanRecord.ITEM_TYPE, UUID.valueOf(params.planId), null);
		SnapshotListDTO snapshotListDTO = SnapshotFactory.eINSTANCE.createSnapshotListDTO();
		List<PlanSnapshot> snapshots = getSnapshotService().fetchSnapshotsForPlan(planHandle);

		List<SnapshotSaveDTO> snapshotDTOs = new ArrayList<SnapshotSaveDTO>();
		for (PlanSnapshot snapshot : snapshots) {
			snapshotDTOs.add(createSnapshotSaveResultDTO(snapshot, null).getSnapshot());
		}
		snapshotListDTO.getSnapshots().addAll(snapshotDTOs);
		
		return snapshotListDTO;
	}
		
	/**
	 * Gets a plan snapshot handle given a snapshot id.
	 * 
	 * @param snapshotId
	 *            to retrieve the associated snapshot handle 
	 * @return The queried snapshot handler.
	 */
	private PlanSnapshotHandle getSnapshotHandle(String snapshotId) throws TeamRepositoryException {

		IItemQuery snapshotQuery = IItemQuery.FACTORY.newInstance(BasePlanSnapshotQueryModel.PlanSnapshotQueryModel.ROOT);
		IPredicate planPredicate = BasePlanSnapshotQueryModel.PlanSnapshotQueryModel.ROOT.itemId()._eq(UUID.valueOf(snapshotId));
		snapshotQuery.filter(planPredicate);

		QueryIterator<PlanSnapshotHandle> iter = getAuditableServer().getItemQueryIterator(snapshotQuery, null, null, null);

		// The iterator is always closed, even on early return. Gives null when no snapshot has the
		// id, and the first match otherwise.
		try {
			if (!iter.hasNext(null))
				return null;
			return iter.next(null);
		} finally {
			iter.close();
		}
	}

	/**
	 * Gets the work item schedules of a plan snapshot.
	 * 
	 * @param snapshot to retrieve the associated snapshot schedule 
	 * @return The plan snapshot schedule for given snapshot
	 */
	private WorkItemScheduleListDTO createWorkItemScheduleListDTO(PlanSnapshot snapshot) throws TeamRepositoryException {
		WorkItemScheduleListDTO workItemScheduleListDTO = SnapshotFactory.eINSTANCE.createWorkItemScheduleListDTO();
		if (snapshot != null) {
			List<WorkItemScheduleDTO> workItemScheduleDTOs = new ArrayList<WorkItemScheduleDTO>();
			List<WorkItemBaselineMember> workItemMembers = getSnapshotService().fetchWorkItemsInSnapshot(snapshot);
			if (workItemMembers != null && !workItemMembers.isEmpty()) {
				for (WorkItemBaselineMember workItemMember : workItemMembers) {
					// Members whose work item no longer exists are skipped silently. Each item is
					// read in the state recorded in the snapshot, not its current state.
					if (getRepositoryItemService().itemExists(workItemMember.getItem())) {
						IAuditableHandle itemHandle =  (IAuditableHandle)
								getAuditableServer().createAuditableHandle(IWorkItem.ITEM_TYPE,
										workItemMember.getItemId(), workItemMember.getState());
						try {
							IItem item = getRepositoryItemService().fetchState(itemHandle, IRepositoryItemService.COMPLETE);
							WorkItemScheduleDTO workItemScheduleDTO = createWorkItemScheduleDTO(snapshot, item, workItemMember);
							workItemScheduleDTOs.add(workItemScheduleDTO);
						} catch (PermissionDeniedException e) {
							// work items the user may not read are skipped
						}
					}						
				}
			}
			workItemScheduleListDTO.getWorkItems().addAll(workItemScheduleDTOs);
		}
		return workItemScheduleListDTO;
	}

	/**
	 * Gets a work item schedule object given the snapshot, work item and work item baseline member
	 * 
	 * @param snapshot
	 *            Plan snapshot in which work item belongs to
	 * @param item
	 *            Work item for which the schedule is retrieved
	 * @param workItemMember
	 *            The work item baseline member which contains the work item schedule 
	 * @return The work item schedule object
	 */
	private WorkItemScheduleDTO createWorkItemScheduleDTO(PlanSnapshot snapshot, 
			IItem item, WorkItemBaselineMember workItemMember) throws TeamRepositoryException {
		WorkItemScheduleDTO workItemScheduleDTO = SnapshotFactory.eINSTANCE.createWorkItemScheduleDTO();
		if (item instanceof IWorkItem) {
			IWorkItem workItem = ((IWorkItem) item);
			workItemScheduleDTO.setItemId(workItem.getItemId().getUuidValue());
		}
		if (workItemMember != null) {
			workItemScheduleDTO.setScheduledStart(workItemMember.getScheduledStartDate());
			workItemScheduleDTO.setScheduledEnd(workItemMember.getScheduledEndDate()); 
		}
		if (snapshot != null) {
			workItemScheduleDTO.setSnapshotName(snapshot.getName());
			IIterationPlanRecordHandle planHandle = snapshot.getPlan(); 
			boolean exists = getRepositoryItemService().itemExists(planHandle);
			if (exists) {
				workItemScheduleDTO.setPlanHandle(planHandle.getItemId().getUuidValue());
				IterationPlanRecord plan = (IterationPlanRecord) getRepositoryItemService().fetchItem(planHandle,
						IRepositoryItemService.COMPLETE);
				if (plan != null) {
					workItemScheduleDTO.setPlanName(plan.getName());
				}
			}
		}
		return workItemScheduleDTO;
	}
				
	/**
	 * Creates the snapshot DTO given a plan snapshot object.
	 * 
	 * @param snapshot
	 *            The plan snapshot object for which the DTO is created
	 * @return The plan snapshot DTO
	 */
	private SnapshotDTO createSnapshotDTO(PlanSnapshot snapshot) throws TeamRepositoryException {
		// Returns null for a missing snapshot, so lookups by type with no match give a null body
		// rather than an error.
		if (snapshot == null)
			return null;
		SnapshotDTO result = SnapshotFactory.eINSTANCE.createSnapshotDTO();
		result.setItemId(snapshot.getItemId().getUuidValue());
		result.setStateId(snapshot.getStateId().getUuidValue());
		result.setName(snapshot.getName());
		result.setComment(snapshot.getComment());
		result.setPlanItemId(snapshot.getPlan().getItemId().getUuidValue());
		result.setPlanStateId(snapshot.getPlan().getStateId().getUuidValue());
		IContributorHandle cHandle = snapshot.getCreator();
		IContributor contributor = (IContributor) getRepositoryItemService().fetchItem(cHandle,
				IRepositoryItemService.COMPLETE);
		result.setCreator(contributor.getName());
		result.setCreated(snapshot.getCreationDate());
		cHandle = snapshot.getModifiedBy();
		contributor = (IContributor) getRepositoryItemService().fetchItem(cHandle,
				IRepositoryItemService.COMPLETE);
		result.setModifiedBy(contributor.getName());
		result.setModified(snapshot.getModified());
		IIterationPlanRecordHandle iHandle = snapshot.getPlan();
		boolean exists = getRepositoryItemService().itemExists(iHandle);
		if (exists) {
			IterationPlanRecord plan = (IterationPlanRecord) getRepositoryItemService().fetchItem(iHandle,
					IRepositoryItemService.COMPLETE);
			if (plan != null) {
				result.setPlan(createPlanDTO(plan));
			}
		}
		// A snapshot with no type record reports the regular type.
		PlanSnapshotType type = getSnapshotService().fetchPlanSnapshotType(snapshot);
		if (type != null) {
			result.setType(type.getType());
		} else {
			result.setType("com.ibm.team.apt.plansnapshot.regular");
		}

		ProcessItemBaselineMember processItemBaselineMember = getSnapshotService().fetchProcessItemInSnapshot(snapshot);
		if (processItemBaselineMember != null) {
			result.setProcessItem(createProcessItemDTO(processItemBaselineMember));
		}

		List<WorkItemBaselineMember> workItemMembers = getSnapshotService().fetchWorkItemsInSnapshot(snapshot);
		List<WorkItemMemberDTO> wdtos = new ArrayList<WorkItemMemberDTO>();
		// Members that are null, or whose work item the user may not read, are left out.
		for (WorkItemBaselineMember wiMember : workItemMembers) {
			if (wiMember != null) {
				WorkItemMemberDTO wiMemberDTO = createWorkItemMemberDTO(wiMember);
				if (wiMemberDTO != null) {
					wdtos.add(createWorkItemMemberDTO(wiMember));
				}
			}
		}
		result.getWorkItems().addAll(wdtos);
		
		List<IterationBaselineMember> iItemMembers = getSnapshotService().fetchIterationsInSnapshot(snapshot);
		List<IterationMemberDTO> idtos = new ArrayList<IterationMemberDTO>();
		for (IterationBaselineMember iterationBaselineMember : iItemMembers) {
			if (iterationBaselineMember != null) {
				idtos.add(createIterationMemberDTO(iterationBaselineMember));
			}
		}
		result.getIterations().addAll(idtos);
		
		return result;
	}

	/**
	 * Creates the snapshot save result DTO given a plan snapshot object
	 * 
	 * @param snapshot
	 *            The plan snapshot object for which the DTO is created
	 * @param previousSnapshot
	 *            The previous snapshot created for the same snapshot type before the current snapshot was saved
	 *            
	 * @return The plan snapshot save result DTO
	 */
	private SnapshotSaveResultDTO createSnapshotSaveResultDTO(PlanSnapshot snapshot, String previousSnapshot) throws TeamRepositoryException {
		if (snapshot == null)
			return null;
		SnapshotSaveResultDTO result = SnapshotFactory.eINSTANCE.createSnapshotSaveResultDTO();
		SnapshotSaveDTO savedSnapshot = SnapshotFactory.eINSTANCE.createSnapshotSaveDTO();
		savedSnapshot.setItemId(snapshot.getItemId().getUuidValue());
		// The state id is optional here, since the snapshot may be an unsaved working copy.
		if (snapshot.getStateId() != null) {
			savedSnapshot.setStateId(snapshot.getStateId().getUuidValue());
		}
		savedSnapshot.setName(snapshot.getName());
		savedSnapshot.setComment(snapshot.getComment());

		PlanSnapshotType type = getSnapshotService().fetchPlanSnapshotType(snapshot);
		if (type != null) {
			savedSnapshot.setType(type.getType());
		} else {
			savedSnapshot.setType("com.ibm.team.apt.plansnapshot.regular");
		}

		if (previousSnapshot != null) {
			result.setPreviousSnapshot(previousSnapshot);
		}

		IContributorHandle contributorHandle = snapshot.getCreator();
		if (contributorHandle != null) {
			IContributor contributor = (IContributor) getRepositoryItemService().fetchItem(contributorHandle,
					IRepositoryItemService.COMPLETE);
			savedSnapshot.setCreator(contributor.getName());
		}
		savedSnapshot.setModified(snapshot.getModified());

		ProcessItemBaselineMember processItemMember = getSnapshotService().fetchProcessItemInSnapshot(snapshot);
		if (processItemMember != null) { 
			savedSnapshot.setProcessItem(createProcessItemDTO(processItemMember));
		}
		result.setSnapshot(savedSnapshot);
		return result;
	}

	/**
	 *  Creates the snapshot compare result based on two given plan snapshot members
	 * @param secondSnapshot will be compared to first snapshot
	 * @param firstSnapshot will be compared to second snapshot 
	 * @return returns the comparison of the two snapshot members     
	 */
	private CompareSnapshotDTO createSnapshotComparisonDTO(CompareSnapshotMember secondSnapshot,
			CompareSnapshotMember firstSnapshot) throws TeamRepositoryException {

		CompareSnapshotMemberDTO firstDTO = SnapshotFactory.eINSTANCE.createCompareSnapshotMemberDTO();
		CompareSnapshotMemberDTO secondDTO = SnapshotFactory.eINSTANCE.createCompareSnapshotMemberDTO();
		CompareSnapshotComparisonMemberDTO comparisonDTO = SnapshotFactory.eINSTANCE
				.createCompareSnapshotComparisonMemberDTO();

		firstDTO.setItemId(firstSnapshot.id);
		secondDTO.setItemId(secondSnapshot.id);

		firstDTO.setName(firstSnapshot.name);
		secondDTO.setName(secondSnapshot.name);

		firstDTO.setModified(firstSnapshot.modifiedDate);
		secondDTO.setModified(secondSnapshot.modifiedDate);

		if (firstSnapshot.scheduledStartDate != null) {
			firstDTO.setScheduledStart(new Timestamp(firstSnapshot.scheduledStartDate.getTime()));
		}
		if (secondSnapshot.scheduledStartDate != null) {
			secondDTO.setScheduledStart(new Timestamp(secondSnapshot.scheduledStartDate.getTime()));
		}
		if (firstSnapshot.scheduledEndDate != null) {
			firstDTO.setScheduledEnd(new Timestamp(firstSnapshot.scheduledEndDate.getTime()));
		}
		if (secondSnapshot.scheduledEndDate != null) {
			secondDTO.setScheduledEnd(new Timestamp(secondSnapshot.scheduledEndDate.getTime()));
		}

		if (firstSnapshot.iterationStartDate != null) {
			firstDTO.setIterationStart(new Timestamp(firstSnapshot.iterationStartDate.getTime()));
		}
		if (secondSnapshot.iterationStartDate != null) {
			secondDTO.setIterationStart(new Timestamp(secondSnapshot.iterationStartDate.getTime()));
		}
		if (firstSnapshot.iterationEndDate != null) {
			firstDTO.setIterationEnd(new Timestamp(firstSnapshot.iterationEndDate.getTime()));
		}
		if (secondSnapshot.iterationEndDate != null) {
			secondDTO.setIterationEnd(new Timestamp(secondSnapshot.iterationEndDate.getTime()));
		}

		firstDTO.setWorkLeft(firstSnapshot.workLeft);
		secondDTO.setWorkLeft(secondSnapshot.workLeft);
		// Work differences are absolute, while the size and count differences below are signed
		// first minus second. For example, first 5 and second 8 give a work difference of 3 but a
		// size difference of -3.
		long workLeftDiff = Math.abs(firstSnapshot.workLeft - secondSnapshot.workLeft);
		comparisonDTO.setWorkLeftDiff(workLeftDiff);

		firstDTO.setWorkCompleted(firstSnapshot.workCompleted);
		secondDTO.setWorkCompleted(secondSnapshot.workCompleted);
		long workCompletedDiff = Math.abs(firstSnapshot.workCompleted - secondSnapshot.workCompleted);
		comparisonDTO.setWorkCompletedDiff(workCompletedDiff);

		firstDTO.setSizeLeft(firstSnapshot.sizeLeft);
		secondDTO.setSizeLeft(secondSnapshot.sizeLeft);
		long sizeLeftDiff = firstSnapshot.sizeLeft - secondSnapshot.sizeLeft;
		comparisonDTO.setSizeLeftDiff(sizeLeftDiff);

		firstDTO.setSizeCompleted(firstSnapshot.sizeCompleted);
		secondDTO.setSizeCompleted(secondSnapshot.sizeCompleted);
		long sizeCompletedDiff = firstSnapshot.sizeCompleted - secondSnapshot.sizeCompleted;
		comparisonDTO.setSizeCompletedDiff(sizeCompletedDiff);

		firstDTO.setUnit(firstSnapshot.unit);
		secondDTO.setUnit(secondSnapshot.unit);

		firstDTO.setTotalCount(firstSnapshot.totalCount);
		secondDTO.setTotalCount(secondSnapshot.totalCount);
		long totalCountDiff = firstSnapshot.totalCount - secondSnapshot.totalCount;
		comparisonDTO.setTotalCountDiff(totalCountDiff);

		firstDTO.setNewCount(firstSnapshot.newCount);
		secondDTO.setNewCount(secondSnapshot.newCount);
		long newCountDiff = firstSnapshot.newCount - secondSnapshot.newCount;
		comparisonDTO.setNewCountDiff(newCountDiff);

		firstDTO.setInProgressCount(firstSnapshot.inProgressCount);
		secondDTO.setInProgressCount(secondSnapshot.inProgressCount);
		long inProgressCountDiff = firstSnapshot.inProgressCount - secondSnapshot.inProgressCount;
		comparisonDTO.setInProgressCountDiff(inProgressCountDiff);

		firstDTO.setResolvedCount(firstSnapshot.resolvedCount);
		secondDTO.setResolvedCount(secondSnapshot.resolvedCount);
		long resolvedCountDiff = firstSnapshot.resolvedCount - secondSnapshot.resolvedCount;
		comparisonDTO.setResolvedCountDiff(resolvedCountDiff);
		
		firstDTO.setNotAccessibleCount(firstSnapshot.notAccessibleCount);
		secondDTO.setNotAccessibleCount(secondSnapshot.notAccessibleCount);

		firstDTO.setEstimatedCount(firstSnapshot.estimatedCount);
		secondDTO.setEstimatedCount(secondSnapshot.estimatedCount);
		long estimatedCountDiff = firstSnapshot.estimatedCount - secondSnapshot.estimatedCount;
		comparisonDTO.setEstimatedCountDiff(estimatedCountDiff);

		List<WorkItemMemberDTO> addedWorkItems = new ArrayList<WorkItemMemberDTO>();
		List<WorkItemMemberDTO> removedWorkItems = new ArrayList<WorkItemMemberDTO>();
		List<WorkItemMemberDTO> changedWorkItems = new ArrayList<WorkItemMemberDTO>();

		if (firstSnapshot.workItems != null) {
			for (WorkItemMemberDTO workItemMember : firstSnapshot.workItems) {
				WorkItemDTO workItem = workItemMember.getWorkitem();
				// Work items are matched by item id. An item in both sides with a different state
				// id counts as changed, an item only in the first side is listed as added, and an
				// item only in the second side (checked below) is listed as removed.
				if (secondSnapshot.workItemMap != null && secondSnapshot.workItemMap.containsKey(workItem.getItemId())) {					
					WorkItemDTO workItemSecondSnapshot = secondSnapshot.workItemMap.get(workItem.getItemId());
					if (!workItem.getStateId().equals(workItemSecondSnapshot.getStateId())) {
						changedWorkItems.add(workItemMember);
					}
				} else {
					addedWorkItems.add(workItemMember);
				}
			}
		}
		if (secondSnapshot.workItems != null) {
			for (WorkItemMemberDTO workItemMember : secondSnapshot.workItems) {
				WorkItemDTO workItem = workItemMember.getWorkitem();
				if (firstSnapshot.workItemMap == null || !firstSnapshot.workItemMap.containsKey(workItem.getItemId())) {
					removedWorkItems.add(workItemMember);
				}
			}
		}

		if (!addedWorkItems.isEmpty()) {
			firstDTO.getAddedWorkItems().addAll(addedWorkItems);
		}
		if (!removedWorkItems.isEmpty()) {
			secondDTO.getRemovedWorkItems().addAll(removedWorkItems);
		}
		if (!changedWorkItems.isEmpty()) {
			comparisonDTO.getChangedWorkItems().addAll(changedWorkItems);
		}

		CompareSnapshotDTO snapshotCompareDTO = SnapshotFactory.eINSTANCE.createCompareSnapshotDTO();
		snapshotCompareDTO.setFirstSnapshot(firstDTO);
		snapshotCompareDTO.setSecondSnapshot(secondDTO);
		snapshotCompareDTO.setSnapshotsComparison(comparisonDTO);

		return snapshotCompareDTO;
	}	
		
	/**
	 *  Creates the plan dto for a specified plan record
	 * @param plan to create dto for      
	 * @return return the plan dto 
	 */
	private IterationPlanDTO createPlanDTO(IterationPlanRecord plan) {

		IterationPlanDTO result = RestFactory.eINSTANCE.createIterationPlanDTO();
		result.setItemId(plan.getItemId().getUuidValue());
		result.setStateId(plan.getStateId().getUuidValue());
		result.setItemType(plan.getItemType().getName());
		result.setLabel(plan.getName());
		result.setPlanType(plan.getPlanType());
		return result;
	}

	/**
	 *  Creates the process iteration dto for a specified process iteration item
	 * @param iteration to create dto for      
	 * @return return the process iteration dto 
	 */
	private IterationItemDTO createIterationDTO(IIteration iteration) {
		IterationItemDTO  result = RestFactory.eINSTANCE.createIterationItemDTO();
		result.setItemId(iteration.getItemId().getUuidValue());
		result.setStateId(iteration.getStateId().getUuidValue());
		result.setItemType(iteration.getItemType().getName());
		result.setLabel(iteration.getLabel());
		// Dates are copied only when both exist, so a DTO never carries just one end of the range.
		if (iteration.getStartDate() != null && iteration.getEndDate() != null) {
			result.setStartDate(new Timestamp(iteration.getStartDate().getTime()));
			result.setEndDate(new Timestamp(iteration.getEndDate().getTime()));
		}
		return result;
	}

	/**
	 * 	Creates the estimate roll up dto for a specified estimate roll up item
	 * @param rollUp to create dto for      
	 * @return return the estimate roll up dto 
	 */
	private EstimateRollUpDTO createEstimateRollUpDTO(EstimateRollUp rollUp) {
		EstimateRollUpDTO result = SnapshotFactory.eINSTANCE.createEstimateRollUpDTO();
		result.setWork(rollUp.getWork());
		result.setWorkCompleted(rollUp.getWorkCompleted());
		result.setProjection(rollUp.getProjection());
		result.setEstimatedCount(rollUp.getEstimatedCount());
		result.setNewCount(rollUp.getNewCount());
		result.setInProgressCount(rollUp.getInProgressCount());
		result.setResolvedCount(rollUp.getResolvedCount());
		result.setActualStart(rollUp.getActualStartDate());
		result.setActualEnd(rollUp.getActualEndDate());
		return result;
	}
	
	/**
	 * 	Creates the size roll up dto for a specified size roll up item
	 * @param rollUp to create dto for      
	 * @return return the size roll up dto 
	 */
	private SizeRollUpDTO createSizeRollUpDTO(SizeRollUp rollUp) {
		SizeRollUpDTO result = SnapshotFactory.eINSTANCE.createSizeRollUpDTO();
		result.setSize(rollUp.getSize());
		result.setSizeCompleted(rollUp.getSizeCompleted());
		result.setProjection(rollUp.getProjection());
		result.setSizedCount(rollUp.getSizedCount());
		result.setNewCount(rollUp.getNewCount());
		result.setInProgressCount(rollUp.getInProgressCount());
		result.setResolvedCount(rollUp.getResolvedCount());
		result.setUnit(rollUp.getUnit());
		return result;
	}
	
	/**
	 * Creates the iteration member dto for a specified iteration baseline member item
	 * @param iterationBaselineMember to create dto for      
	 * @return return the iteration member dto 
	 * @throws TeamRepositoryException
	 */
	private IterationMemberDTO createIterationMemberDTO(IterationBaselineMember iterationBaselineMember) throws TeamRepositoryException {
		
		IterationMemberDTO iterationMemberDTO = SnapshotFactory.eINSTANCE.createIterationMemberDTO();
	
		if (iterationBaselineMember != null && getRepositoryItemService().itemExists(iterationBaselineMember.getItem())) {
			IItemHandle itemHandle = iterationBaselineMember.getItem();
			IItem item = getRepositoryItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			if (item instanceof IIteration) {
				IIteration iteration = (IIteration) item;
				IterationItemDTO result = createIterationDTO(iteration);
				
				if (iterationBaselineMember.getScheduledStartDate() != null) {
					iterationMemberDTO.setScheduledStart(iterationBaselineMember.getScheduledStartDate());
				}
				
				if (iterationBaselineMember.getScheduledEndDate() != null) {
					iterationMemberDTO.setScheduledEnd(iterationBaselineMember.getScheduledEndDate());
				}
				
				iterationMemberDTO.setItemId(iterationBaselineMember.getItem().getItemId().getUuidValue());
				iterationMemberDTO.setStateId(iterationBaselineMember.getStateId().getUuidValue());
				iterationMemberDTO.setIteration(result);
				if (iterationBaselineMember.getEstimateRollUp() != null
						&& getRepositoryItemService().itemExists(iterationBaselineMember.getEstimateRollUp())) {
					iterationMemberDTO.setEstimateRollUp(createEstimateRollUpDTO((EstimateRollUp) getRepositoryItemService().fetchItem(
							iterationBaselineMember.getEstimateRollUp(), IRepositoryItemService.COMPLETE)));
				}
				if (iterationBaselineMember.getSizeRollUp() != null
						&& getRepositoryItemService().itemExists(iterationBaselineMember.getSizeRollUp())) {
					iterationMemberDTO.setSizeRollUp(createSizeRollUpDTO((SizeRollUp) getRepositoryItemService().fetchItem(
							iterationBaselineMember.getSizeRollUp(), IRepositoryItemService.COMPLETE)));
				}
			}
		}
		return iterationMemberDTO;
	}
	
	/**
	 * Creates the process item dto for a specified process item baseline member item
	 * @param processItemBaselineMember to create dto for      
	 * @return return the process item dto
	 * @throws TeamRepositoryException
	 */
	private ProcessItemDTO createProcessItemDTO(ProcessItemBaselineMember processItemBaselineMember) throws TeamRepositoryException {

		IAuditableHandle iterationAuditableHandle = createHandle(IIteration.ITEM_TYPE, processItemBaselineMember
				.getItem().getItemId(), processItemBaselineMember.getItem().getStateId());
		IIteration processItem = (IIteration) getRepositoryItemService().fetchState(iterationAuditableHandle,
				IRepositoryItemService.COMPLETE);

		IterationItemDTO iterationItemDTO = createIterationDTO(processItem);

		ProcessItemDTO processItemDTO = SnapshotFactory.eINSTANCE.createProcessItemDTO();
		processItemDTO.setTeamCapacity(processItemBaselineMember.getTeamCapacity());		
		// The iteration's own dates are set first and then overwritten by the dates recorded in
		// the baseline member when present, so the snapshot's schedule wins.
		if (processItem.getStartDate() != null) {
			processItemDTO.setScheduledStart(new Timestamp(processItem.getStartDate().getTime()));
		}
		if (processItem.getEndDate() != null) {
			processItemDTO.setScheduledEnd(new Timestamp(processItem.getEndDate().getTime()));
		}
		processItemDTO.setItemId(processItem.getItemId().getUuidValue());
		// The state id comes from the baseline member, while the item id comes from the fetched
		// iteration state.
		processItemDTO.setStateId(processItemBaselineMember.getStateId().getUuidValue());
		processItemDTO.setProcessItem(iterationItemDTO);
		if (processItemBaselineMember.getScheduledStartDate()  != null) {
			processItemDTO.setScheduledStart(processItemBaselineMember.getScheduledStartDate());
		}
		if (processItemBaselineMember.getScheduledEndDate()  != null) {
			processItemDTO.setScheduledEnd(processItemBaselineMember.getScheduledEndDate());
		}
		
		if (processItemBaselineMember.getEstimateRollUp() != null
				&& getRepositoryItemService().itemExists(processItemBaselineMember.getEstimateRollUp())) {
			EstimateRollUp estimateRollUp = (EstimateRollUp) getRepositoryItemService().fetchItem(
					processItemBaselineMember.getEstimateRollUp(), IRepositoryItemService.COMPLETE);
			if (estimateRollUp != null) {
				processItemDTO.setEstimateRollUp(createEstimateRollUpDTO(estimateRollUp));
			}
		}
		
		if (processItemBaselineMember.getSizeRollUp() != null && getRepositoryItemService().itemExists(processItemBaselineMember.getSizeRollUp())) {
			SizeRollUp sizeRollUp = (SizeRollUp) getRepositoryItemService().fetchItem(processItemBaselineMember.getSizeRollUp(),
					IRepositoryItemService.COMPLETE);
			if (sizeRollUp != null) {
				processItemDTO.setSizeRollUp(createSizeRollUpDTO(sizeRollUp));
			}
		}

		return processItemDTO;
	}

	/**
	 * Creates the work item member dto for a specified work item baseline member item
	 * @param workItemBaselineMember to create dto for      
	 * @return return the work item member dto 
	 * @throws TeamRepositoryException
	 */
	private WorkItemMemberDTO createWorkItemMemberDTO(WorkItemBaselineMember workItemBaselineMember) throws TeamRepositoryException {

		WorkItemMemberDTO workItemMemberDTO = SnapshotFactory.eINSTANCE.createWorkItemMemberDTO();
	
		// A member whose item is gone gives an empty DTO, but one the user may not read gives
		// null, and callers drop the nulls.
		if (workItemBaselineMember.getItem() != null &&
            getRepositoryItemService().itemExists(workItemBaselineMember.getItem())) {
			IAuditableHandle itemHandle =(IAuditableHandle)
					getAuditableServer().createAuditableHandle(IWorkItem.ITEM_TYPE,
							workItemBaselineMember.getItemId(), workItemBaselineMember.getState());
			
			try {
				IItem item = getRepositoryItemService().fetchState(itemHandle, IRepositoryItemService.COMPLETE);		
				if (item instanceof IWorkItem) {
					IWorkItem workItem = (IWorkItem) item;
					WorkItemDTO workItemDTO = RestFactory.eINSTANCE.createWorkItemDTO();					
					workItemDTO.setItemId(workItem.getItemId().getUuidValue());
					// The state id reported is the one recorded in the snapshot. The comparison
					// relies on this to detect changed work items.
					workItemDTO.setStateId(workItemBaselineMember.getState().getUuidValue());
					workItemDTO.setItemType(workItem.getItemType().getName());
					workItemDTO.setLabel(workItem.getHTMLSummary().getPlainText());
					workItemDTO.setWorkItemType(workItem.getWorkItemType());
					IServerLabelProvider labelProvider = ((IFoundationServerService) getService(IFoundationServerService.class)).getServerLabelProvider();
					workItemDTO.setIconURL(SerializeHelper.getPath(labelProvider.getImageUrl(workItem)));
					workItemMemberDTO.setWorkitem(workItemDTO);
	
					workItemMemberDTO.setItemId(workItemBaselineMember.getItemId().getUuidValue());
					workItemMemberDTO.setStateId(workItemDTO.getStateId());			
					workItemMemberDTO.setScheduledStart(workItemBaselineMember.getScheduledStartDate());
					workItemMemberDTO.setScheduledEnd(workItemBaselineMember.getScheduledEndDate());
	
					workItemMemberDTO.setWorkItemId(workItem.getId());
					IWorkItemCommon workItemCommon = ((IWorkItemCommon) getService(IWorkItemCommon.class));
					IWorkflowInfo workflowInfo = workItemCommon.findCachedWorkflowInfo(workItem);
					
					if(workflowInfo != null)
					{
						// state group 2 is the closed state group
						if(workflowInfo.getStateGroup(workItem.getState2()) == 2)
							workItemMemberDTO.setIsClosed(true);
					}
					if (workItemBaselineMember.getEstimateRollUp() != null
							&& getRepositoryItemService().itemExists(workItemBaselineMember.getEstimateRollUp())) {
						workItemMemberDTO.setEstimateRollUp(createEstimateRollUpDTO((EstimateRollUp) getRepositoryItemService().fetchItem(
								workItemBaselineMember.getEstimateRollUp(), IRepositoryItemService.COMPLETE)));
					}
					
					if (workItemBaselineMember.getSizeRollUp() != null
							&& getRepositoryItemService().itemExists(workItemBaselineMember.getSizeRollUp())) {
						workItemMemberDTO.setSizeRollUp(createSizeRollUpDTO((SizeRollUp) getRepositoryItemService().fetchItem(
								workItemBaselineMember.getSizeRollUp(), IRepositoryItemService.COMPLETE)));
					}
				}
			} catch (PermissionDeniedException e) {
				return null;
			}
		}
		return workItemMemberDTO;
	}
		
	/**
	 * Get snapshot names and ids for a plan
	 * 
	 * @param params
	 *            The query parameters of the lookup, which should contain the Id of the plan
	 * @return The names and Ids of snapshots associated with the plan.
	 */
	public SnapshotNamesListDTO getSnapshotNamesForPlan(SnapshotForPlanGetParams params) throws TeamRepositoryException {

		IterationPlanRecordHandle iterationPlanHandle = (IterationPlanRecordHandle) getAuditableServer()
				.createAuditableHandle(IIterationPlanRecord.ITEM_TYPE, UUID.valueOf(params.planId), null);
		SnapshotNamesListDTO snapshotNamesListDTO = SnapshotFactory.eINSTANCE.createSnapshotNamesListDTO();
		List<PlanSnapshot> planSnapshots = getSnapshotService().fetchSnapshotsForPlan(iterationPlanHandle);
		for (PlanSnapshot planSnapshot : planSnapshots) {
			snapshotNamesListDTO.getNames().add(planSnapshot.getName());
			snapshotNamesListDTO.getIds().add(planSnapshot.getItemId().getUuidValue());
		}
		return snapshotNamesListDTO;
	}	
	
	/**
	 * Searches the snapshots by name. Only the names of snapshots are returned
	 * 
	 * @param params
	 *            The query parameters of the lookup, which should contain a search term and the paging values
	 * @return The list of snapshot names that match the search term.
	 */
	public SnapshotNamesListDTO getSnapshots(SnapshotSearchParams params) throws TeamRepositoryException {

		BasePlanSnapshotQueryModel.PlanSnapshotQueryModel planSnapshotQueryModel = BasePlanSnapshotQueryModel.PlanSnapshotQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(planSnapshotQueryModel);
		query.select(planSnapshotQueryModel.name());

		IStringInputArg searchTerm = query.newStringArg();
		IPredicate namePredicate = planSnapshotQueryModel.name()._ignoreCaseLike(searchTerm);

		List<Object> argList = new ArrayList<Object>();

		SnapshotNamesListDTO snapshotNamesListDTO = SnapshotFactory.eINSTANCE.createSnapshotNamesListDTO();

		IQueryService queryService = getQueryService();
		query.orderByAsc(planSnapshotQueryModel.name());
		query.filter(namePredicate);
		// The single argument fills the ignore-case like term, so callers supply any wildcards
		// inside searchTerm. Results come sorted by name.
		argList.add(0, params.searchTerm);

		IDataQueryPage snapshotsByNamePage = queryService.queryData(query, argList.toArray(), params.pageSize);

		// Page numbers start at 0. Page n starts at row n times pageSize; for example, page 2 with
		// size 25 starts at row 50. A null or zero page reuses the first query page.
		if (params.pageNum != null && params.pageNum > 0) {
			snapshotsByNamePage = (IDataQueryPage) queryService.fetchPage(snapshotsByNamePage.getToken(),
					params.pageNum * params.pageSize, params.pageSize);
		}

		List<String> results = new ArrayList<String>();
		for (int i = 0; i < snapshotsByNamePage.getSize(); ++i) {
			IDataRow row = snapshotsByNamePage.getRow(i);
			String name = row.getString(0);
			results.add(name);
		}
		snapshotNamesListDTO.getNames().addAll(results);

		return snapshotNamesListDTO;
	}
	
	private IQueryService getQueryService() {
		return (IQueryService) getService(IQueryService.class);
	}
	
	/**
	 * Returns the list of work item schedules for an existing snapshot plan with matching type.
	 * @param params The snapshot type and the id of the plan
	 * @return A list of work item schedules for the plan
	 */
	public WorkItemScheduleListDTO getScheduleForSnapshotOfType(GetScheduleForSnapshotOfTypeParams params) throws TeamRepositoryException {

		long start = System.currentTimeMillis();
		
		// Both the type and the plan id are required. A missing snapshot of that type gives an
		// empty schedule list, not an error.
		if (params.type == null ||  params.planId == null) {
			throw new TeamRepositoryException(Messages.getServerString("SnapshotRestService.INVALID_TYPEID"));
		}
		PlanSnapshot snapshot = getSnapshotService().fetchSnapshotOfType(params.type, params.planId);	
		WorkItemScheduleListDTO snapshotTypeListDTO = createWorkItemScheduleListDTO(snapshot);
		
		// When flag 4 is set, the elapsed time is attached as trace text.
		if (Flags.isSet(params.flags, 4)) {
			long total = snapshotTypeListDTO == null ? -1 : System.currentTimeMillis() - start;
			snapshotTypeListDTO.set_trace(NLS.bind("TOTAL {0}ms _trace", total));
		}
		return snapshotTypeListDTO;
	}	

	/**
	 * Returns an existing snapshot with type in plan.
	 * @param params For query
	 * @return A snapshot of the given type in the given plan
	 */
	public SnapshotDTO getSnapshotOfType(GetSnapshotOfTypeParams params) throws TeamRepositoryException {

		PlanSnapshot snapshot = getSnapshotService().fetchSnapshotOfType(params.type, params.planId);
		return createSnapshotDTO(snapshot);
	}

	/**
	 * Returns the list of work items schedules for an existing snapshot plan with matching type.
	 * @param params The snapshot type and the handles to the work items to fetch
	 */
	public WorkItemScheduleListDTO postWorkItemsInSnapshotOfType(PostWorkItemsInSnapshotOfTypeParams params) throws TeamRepositoryException {
		
		Log log  = LogFactory.getLog(SnapshotRestService.class.getName());
		boolean debugEnabled = log.isDebugEnabled();
		if (debugEnabled)
			log.debug("Enter SnapshotRestService postWorkItemsInSnapshotOfType: ");
		
		long start = System.currentTimeMillis();
		if (params.type == null) {
			throw new TeamRepositoryException(Messages.getServerString("SnapshotRestService.INVALID_IDENTIFIER"));
		}
		List<WorkItemScheduleDTO> workItemScheduleDTOs = new ArrayList<WorkItemScheduleDTO>();
		WorkItemScheduleListDTO workItemScheduleListDTO = SnapshotFactory.eINSTANCE.createWorkItemScheduleListDTO();
		// Without flag 128, each requested item is looked up on its own. With it, schedules are
		// also collected from items reached through tracks links, and each parent's range encloses
		// its children.
		if (Flags.isNotSet(params.flags, 128)) {
			
		    if (debugEnabled)
		    	log.debug("SnapshotRestService postWorkItemsInSnapshotOfType: Delay Children Loading Not Set");
		    
			IPlanningItemStore itemStore = getIterationPlanService().createSessionItemStore();
			WebUISerializer serializer = new WebUISerializer(this, itemStore);
			IItemHandle[] workItemHandles = new IItemHandle[params.handles.length];
			
			for (int i = 0; i < params.handles.length; i++)
				workItemHandles[i] = RestUtils.createItemHandle(UIItemHandle.fromHandle(params.handles[i]));
			
			// Fetched items are cast to work items directly, so every handle passed in must name a
			// work item.
			List<IItem> workItems = serializer.getContext().fetchItems(Arrays.asList(workItemHandles), null);
			
			if (debugEnabled)
				log.debug("SnapshotRestService postWorkItemsInSnapshotOfType: No of work items " + workItems.size());
				
			for (IItem item : workItems) {	
				IWorkItem workItem = (IWorkItem) item;
				if (workItem != null) {
					WorkItemScheduleDTO workItemScheduleDTO = getWorkItemScheduleInSnapshotOfType(workItem, params.type);
					if (workItemScheduleDTO != null) {
						workItemScheduleDTOs.add(workItemScheduleDTO);
					}
				}
				if (debugEnabled)
					log.debug("SnapshotRestService postWorkItemsInSnapshotOfType: WorkItem Id " + workItem.getId());
			}
			
			workItemScheduleListDTO.getWorkItems().addAll(workItemScheduleDTOs);
			
			if (Flags.isSet(params.flags, 4)) {
				long total = workItemScheduleListDTO == null ? -1 : System.currentTimeMillis() - start;
				workItemScheduleListDTO.set_trace(NLS.bind("TOTAL {0}ms _trace", total));
			}
			
		} else {
			if (debugEnabled) {
				log.debug("SnapshotRestService postWorkItemsInSnapshotOfType: Delay Children Loading Set");
			}
			IPlanningItemStore itemStore = getIterationPlanService().createSessionItemStore();
			WebUISerializer serializer = new WebUISerializer(this, itemStore);
			HashMap<String,TracksTreeNode>	treeNodeByWorkItemHandle = new  HashMap<String,TracksTreeNode>();
			List<IItemHandle> workItemHandles=new ArrayList<IItemHandle>();
			
			if (debugEnabled) {
				log.debug("SnapshotRestService postWorkItemsInSnapshotOfType: No of workItemHandles  " + workItemHandles.size());
			}
			
			// Only work item handles are kept, and repeated ids are taken once. The map keeps
			// every id that is requested or reached so no item is walked twice.
			for (int i = 0; i < params.handles.length; i++) {
				IItemHandle item = RestUtils.createItemHandle(UIItemHandle.fromHandle(params.handles[i]));
				if (item instanceof IWorkItemHandle) {
					String handleId = item.getItemId().getUuidValue();
					if (treeNodeByWorkItemHandle.containsKey(handleId) == false) {
						workItemHandles.add(item);
						TracksTreeNode newNode = new TracksTreeNode((IWorkItemHandle)  item);
						treeNodeByWorkItemHandle.put(handleId, newNode);
						
						if (debugEnabled) {
							log.debug("SnapshotRestService postWorkItemsInSnapshotOfType: Add to treeNodeByWorkItemHandle");
						}
					}
					if (debugEnabled) {
						log.debug("SnapshotRestService postWorkItemsInSnapshotOfType: Duplicate");
					}
				}
				if (debugEnabled) {
					log.debug("SnapshotRestService postWorkItemsInSnapshotOfType: Index  " + i);
				}
			}
			List<IWorkItem> workItems=new ArrayList<IWorkItem>();
			if (workItemHandles.size() > 0) {
				if (debugEnabled) {
					log.debug("SnapshotRestService postWorkItemsInSnapshotOfType: No of items to load " + workItemHandles.size());
				}
				workItems = serializer.getContext().fetchItems(workItemHandles, null);
			}
			
			if (!workItemHandles.isEmpty()) {
				
				for (IWorkItem workItem : workItems) {
					TracksTreeNode node = treeNodeByWorkItemHandle.get(workItem.getItemId().getUuidValue());
					// Every fetched item was put into the map above by its id, so a node is always
					// found here.
					node.workItem = workItem;
					loadSnapshotStartEndDatesIntoNode(node, params.type, serializer);
					if (debugEnabled) {
						log.debug("SnapshotRestService postWorkItemsInSnapshotOfType: WorkItem Id " + workItem.getId());
					}
				}
				
				if (debugEnabled) {
					log.debug("SnapshotRestService postWorkItemsInSnapshotOfType: Walk through the root nodes");
				}
				// Walks the roots in request order. A root already finished as another root's
				// descendant is skipped, so each schedule appears once.
				for (IItemHandle handle : workItemHandles) {
					TracksTreeNode value = treeNodeByWorkItemHandle.get(handle.getItemId().getUuidValue());
					if (value.visited == false) {
						recurseOnChildren(value, serializer, treeNodeByWorkItemHandle, workItemScheduleDTOs, params.type);
						if (debugEnabled) {
							log.debug("SnapshotRestService postWorkItemsInSnapshotOfType: Not visited");
						}
					} else {
						if (debugEnabled) {
							log.debug("SnapshotRestService postWorkItemsInSnapshotOfType: Visited");
						}
					}
				}
			}
			workItemScheduleListDTO.getWorkItems().addAll(workItemScheduleDTOs);
			
			if (Flags.isSet(params.flags, 4)) {
				long total = workItemScheduleListDTO == null ? -1 : System.currentTimeMillis() - start;
				workItemScheduleListDTO.set_trace(NLS.bind("TOTAL {0}ms _trace", total));
			}
		}
		
		if (debugEnabled)
			log.debug("Exit SnapshotRestService postWorkItemsInSnapshotOfType: ");
		return workItemScheduleListDTO;
	}

	
	/**
	 * Walks the tracks links below a node depth first and adds each finished node's schedule to
	 * the output list after its children. Because of that order a child's schedule always comes
	 * before its parent's in the result. onStack marks the nodes on the current path and visited
	 * marks nodes that are already finished. A node that is not finished can be reached again only
	 * through the current path, so this detects cycles without a separate path list.
	 */
	private void recurseOnChildren(TracksTreeNode node, WebUISerializer serializer,
			HashMap<String, TracksTreeNode> treeNodeByHandles, List<WorkItemScheduleDTO> workItemScheduleDTOs,
			String typeId) throws TeamRepositoryException {
		node.onStack = true;
		List<IWorkItemHandle> tracksItems = getTracksWorkItems(node.workItemHandle, serializer);
		
		for (IWorkItemHandle child : tracksItems) {
			String childUuid = child.getItemId().getUuidValue();
			
			if (treeNodeByHandles.containsKey(childUuid)) {
				TracksTreeNode existingChildNode = treeNodeByHandles.get(childUuid);
				
				// test for cyclic relationships
				if (existingChildNode.onStack) {
					String childId = Integer.toString(existingChildNode.workItem.getId());
					String childSummary = existingChildNode.workItem.getHTMLSummary().getPlainText();
					String parentId = Integer.toString(node.workItem.getId());
					String parentSummary = node.workItem.getHTMLSummary().getPlainText();
					
					TeamRepositoryException exception = new TeamRepositoryException(
							NLS.bind(Messages.getServerString("SnapshotRestService.constructTracksTree.CIRCULAR_REFERENCE_EXCEPTION"), //$NON-NLS-1$
							childId, new Object[] { childSummary, parentId, parentSummary }));
					OperationReportDTO result = ResourceFactory.eINSTANCE.createOperationReportDTO();
					result.setSeverity(2);
					exception.setData(result);
					throw exception;			
				}
				
				// A finished child is linked again without walking it, so a shared child's
				// schedule is emitted only once. The parent's dates are still stretched to enclose
				// it through addChild.
				if (existingChildNode.visited) {
					node.addChild(existingChildNode);
				} else {
					// An existing node that is not yet finished is one of the requested roots that
					// this walk reached first. It is completed here, and the root loop later skips
					// it because visited is set.
					recurseOnChildren(existingChildNode, serializer, treeNodeByHandles, workItemScheduleDTOs, typeId);	
					node.addChild(existingChildNode);
				}
			} else {
				final TracksTreeNode newChildNode = new TracksTreeNode(child);
				
				// if it has work item schedule records create and populate the node and place it in the tree hash map to prevent
				// duplicate requests for its children and then recursively walk its children
				//
				if (loadSnapshotStartEndDatesIntoNode(newChildNode, typeId, serializer)) {
					treeNodeByHandles.put(childUuid, newChildNode);
					recurseOnChildren(newChildNode, serializer, treeNodeByHandles, workItemScheduleDTOs, typeId);	
					node.addChild(newChildNode);
				}
			}
		}

		// Added only after all children have stretched this node's dates, so the emitted schedule
		// already encloses them. visited is set and onStack cleared last, which keeps the cycle
		// check right for the whole time the subtree is being walked.
		workItemScheduleDTOs.add(node.workItemScheduleDTO);
		node.visited = true;
		node.onStack = false;			
	}
	
	
	/**
	 * Load the snapshot start and stop dates into the supplied node according to typeId if possible
	 * @param childNode node to load in iff it has child records - workItemScheduleRecords 
	 * @param typeId typeId is used to filter for the correct plan snapshot
	 * @param serializer serializer is used to get the persistence context
	 * @return Returns true if it was able to load the workItemScheduleRecords into the node
	 * @throws TeamRepositoryException
	 */
	private boolean loadSnapshotStartEndDatesIntoNode(TracksTreeNode childNode, String typeId,
			WebUISerializer serializer) throws TeamRepositoryException {
		// Root nodes come in with their work item already fetched in bulk; only child nodes are
		// fetched here, one at a time. Permission denial is treated as "no schedule" rather than
		// as an error.
		if (childNode.workItem == null) {	
			try {	
				childNode.workItem = (IWorkItem) serializer.getContext().fetchItem(childNode.workItemHandle);
			} catch (PermissionDeniedException e) {
				return false;
			}
		}
		IWorkItem workItem = childNode.workItem;
		if (workItem != null) {
			// Counts only the snapshots of this type whose member carries a start or an end. When
			// several match, the member found last in repository order supplies the dates, and the
			// DTO is flagged as found in multiple.
			int snapshotsContainingWorkItemCount = 0;
			WorkItemBaselineMember[] workItemBaselineMembers = getSnapshotService().fetchWorkItemBaselineMembersInRepository((IWorkItemHandle)workItem.getItemHandle());
			for(int i = 0; i < workItemBaselineMembers.length; i++) {
				WorkItemBaselineMember workItemMember = workItemBaselineMembers[i];
				PlanSnapshotHandle snapshotHandle = workItemMember.getSnapshot();					
				PlanSnapshot snapshot = (PlanSnapshot)((IRepositoryItemService)
						getService(IRepositoryItemService.class)).fetchItem(snapshotHandle, 
								IRepositoryItemService.COMPLETE);				 
				if (getSnapshotService().isSnapshotOfType(snapshot, typeId)) {
					WorkItemScheduleDTO workItemScheduleDTO = createWorkItemScheduleDTO(snapshot, workItem, workItemMember);
					if (workItemScheduleDTO.getScheduledStart() != null || workItemScheduleDTO.getScheduledEnd() != null) {
						snapshotsContainingWorkItemCount++;
						childNode.workItemScheduleDTO = workItemScheduleDTO;
					}
				}
			}	
			if (snapshotsContainingWorkItemCount > 1) {
				childNode.workItemScheduleDTO.setFoundInMultiple(true);
			} 
			// With no snapshot dates, the node gets an empty schedule, so this method still
			// returns true and the node still takes part in the tree. The work item's target
			// iteration dates are used only when the item tracks nothing, because otherwise the
			// children's dates will later be stretched into it. Both iteration dates must be
			// present; a half-open range is never applied.
			if (snapshotsContainingWorkItemCount == 0) {
				WorkItemScheduleDTO workItemScheduleDTO = SnapshotFactory.eINSTANCE.createWorkItemScheduleDTO();
				workItemScheduleDTO.setItemId(workItem.getItemId().getUuidValue());		
				// if the workitem does not have an snapshot start and stop date attempt to retrieve it from
				// it's associated iteration.  The iteration start stop is only applied if there are no children
				// who have snapshot start and stop dates.				
				//
				int childCount = getTracksWorkItemsCount(childNode.workItemHandle, serializer);
				
				if (childCount == 0) {
					IIterationHandle iterationHandle = childNode.workItem.getTarget();
					if (iterationHandle != null) {
						IIteration iteration = (IIteration) getRepositoryItemService().fetchItem(iterationHandle,
								IRepositoryItemService.COMPLETE).getWorkingCopy();
						Date iterationStartDate = iteration.getStartDate();
						Date iterationEndDate = iteration.getEndDate();
						if (iterationStartDate != null && iterationEndDate != null) {
							workItemScheduleDTO.setScheduledStart(new Timestamp(iterationStartDate.getTime()));
							workItemScheduleDTO.setScheduledEnd(new Timestamp(iterationEndDate.getTime()));
							workItemScheduleDTO.setTimeRangeType(Type.Iteration.ordinal());
						}
					}
				}
				
				childNode.workItemScheduleDTO = workItemScheduleDTO;
			}
		}
				
		// True whenever a schedule DTO was set, including an empty one from the branch above.
		// False occurs only when the work item could not be fetched, was null, or was not read.
		if (childNode.workItemScheduleDTO != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns an existing snapshot plan for a work item with matching type.
	 * @param params The id of the work item and the snapshot type
	 * @return A plan snapshot for the work item
	 */
	public WorkItemScheduleDTO getWorkItemInSnapshotOfType(GetWorkItemInSnapshotOfTypeParams params) throws TeamRepositoryException {
		// Zero is treated as a missing work item id.
		if (params.typeId == null || params.workItemId == 0) {
			throw new TeamRepositoryException(Messages.getServerString("SnapshotRestService.INVALID_IDENTIFIER"));
		}
		int workItemId = params.workItemId;
		IWorkItem workItem = getWorkItemServer().findWorkItemById(workItemId, IWorkItem.FULL_PROFILE, new NullProgressMonitor());
		
		return getWorkItemScheduleInSnapshotOfType(workItem, params.typeId);		
	}
	
	/*
	 *  A tree node in the in memory tree to walk the parent child links
	 */
	class TracksTreeNode {
		
		TracksTreeNode(IWorkItemHandle aWorkItem) {
			workItemHandle = aWorkItem;
		}

		
		/**
		 *  Adjust the workItemScheduleDTO start and stop dates to enclose (> or <) the start and stop dates for the given child
		 *  If the workItemScheduleDTO has not start and stop time it's dates are set to the values of the child.  
		 * @param aChild  Child workItemScheduleDTO start and stop dates are used to modify this nodes workItemScheduleDTO
		 */
		private  void stretchStartStopTimesToEncloseChild(TracksTreeNode aChild) {
			// Both this node and the child must already hold a schedule DTO. Nodes reach addChild
			// only after a load that set one.
			Timestamp nodeStart = this.workItemScheduleDTO.getScheduledStart();
			Timestamp nodeEnd = this.workItemScheduleDTO.getScheduledEnd();
			Timestamp childStart = aChild.workItemScheduleDTO.getScheduledStart();
			Timestamp childEnd = aChild.workItemScheduleDTO.getScheduledEnd();
			Timestamp newCalculatedStart = null;
			Timestamp newCalculatedEnd =null;
			
			if (childStart != null) {
				if (nodeStart != null)
					newCalculatedStart = nodeStart.before(childStart) ? nodeStart : childStart;
				else
					newCalculatedStart = childStart;
				this.workItemScheduleDTO.setScheduledStart(newCalculatedStart);
				this.workItemScheduleDTO.setTimeRangeType(Type.Summary.ordinal());
			}
			
			if (childEnd != null) {
				if (nodeEnd != null)
					newCalculatedEnd = nodeEnd.after(childEnd) ? nodeEnd : childEnd;
				else
					newCalculatedEnd = childEnd;
				this.workItemScheduleDTO.setScheduledEnd(newCalculatedEnd);
				this.workItemScheduleDTO.setTimeRangeType(Type.Summary.ordinal());
			}
		}
		
		/**
		 *   Add a child and adjust the start and end times of this node to enclose the children
		 * @param child child to be added to our children
		 * @throws TeamRepositoryException
		 */
		public void addChild(TracksTreeNode child) throws TeamRepositoryException {
			this.stretchStartStopTimesToEncloseChild(child);
			this.children.add(child);
		}
		
		IWorkItem workItem;
		IWorkItemHandle workItemHandle;
		WorkItemScheduleDTO workItemScheduleDTO;
		List<TracksTreeNode> children = new ArrayList<TracksTreeNode>();
		Boolean visited = false;
		Boolean onStack = false;
	}
	
	/**
	 * Counts tracks links found from this item. Used only to decide whether iteration dates may
	 * stand in for snapshot dates.
	 */
	private int getTracksWorkItemsCount(IWorkItemHandle workItem, WebUISerializer serialzer)
			throws TeamRepositoryException {
		ILinkServiceLibrary service = (ILinkServiceLibrary)((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		IReferenceFactory factory = IReferenceFactory.INSTANCE;
		IItemReference reference = (IItemReference) factory.createReferenceToItem(workItem);
		ILinkQueryPage page = service.findLinks(new String[] {"com.ibm.team.workitem.linktype.tracksworkitem"}, //$NON-NLS-1$
				false,
		        new IReference[] {reference}, null, true, null, null, true);
		
		return page.getAllLinksFromHereOn().size();
	}	

	private List<IWorkItemHandle> getTracksWorkItems(IWorkItemHandle workItem, WebUISerializer serialzer) throws TeamRepositoryException {
		
		List<IWorkItemHandle> tracksItemHandles = new  ArrayList<IWorkItemHandle> ();
		ILinkServiceLibrary service = (ILinkServiceLibrary)((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		IReferenceFactory factory = IReferenceFactory.INSTANCE;
		IItemReference reference = (IItemReference) factory.createReferenceToItem(workItem);
		ILinkQueryPage page = service.findLinks(new String[] {"com.ibm.team.workitem.linktype.tracksworkitem"}, //$NON-NLS-1$
				false,
		        new IReference[] {reference}, null, true, null, null, true);
		
		Iterator<ILink> iter = page.getAllLinksFromHereOn().iterator();
		while (iter.hasNext()) {
			ILink link = iter.next();
			IReference targetRef = link.getTargetRef();
			// Targets that do not resolve to a work item handle are dropped.
			IWorkItemHandle targetWorkItemHandle = ReferenceUtils.resolveReferenceToWorkItemHandle(targetRef, serialzer.getContext());
			if (targetWorkItemHandle != null) {
				tracksItemHandles.add(targetWorkItemHandle);
			}
		}
		return tracksItemHandles;
	}	

	
	/**
	 * Returns the schedule from the first member, in repository order, that belongs to a snapshot
	 * of the given type, or null when none matches.
	 */
	private WorkItemScheduleDTO getWorkItemScheduleInSnapshotOfType(IWorkItem workItem, String typeId) throws TeamRepositoryException {

		if (workItem != null) {
			WorkItemBaselineMember[] workItemBaselineMembers = getSnapshotService().fetchWorkItemBaselineMembersInRepository((IWorkItemHandle)workItem.getItemHandle());
			for(int i = 0; i < workItemBaselineMembers.length; i++) {
				WorkItemBaselineMember workItemMember = workItemBaselineMembers[i];
				PlanSnapshotHandle snapshotHandle = workItemMember.getSnapshot();					
				PlanSnapshot snapshot = (PlanSnapshot)((IRepositoryItemService)
						getService(IRepositoryItemService.class)).fetchItem(snapshotHandle, 
								IRepositoryItemService.COMPLETE);				 
				if (getSnapshotService().isSnapshotOfType(snapshot, typeId)) {
					WorkItemScheduleDTO workItemScheduleDTO = createWorkItemScheduleDTO(snapshot, workItem, workItemMember);
					// Any non-null member after the matching one sets foundInMultiple, whatever
					// the snapshot type of that later member. Members before the match are not
					// counted. With a single member the flag stays unset.
					if (workItemBaselineMembers.length > 1) {
						for(int j = i + 1; j < workItemBaselineMembers.length; j++) {
							WorkItemBaselineMember workItemMember1 = workItemBaselineMembers[j];
							if (workItemMember1 != null) {
								workItemScheduleDTO.setFoundInMultiple(true);
							}
						}
						return workItemScheduleDTO;
					}

					return workItemScheduleDTO;
				}
			}
		}	
		
		return null;
	}	
	
	/**
	 * Takes the matching item out of the list, so each item can be claimed by one node only.
	 */
	IWorkItem findWorkItemForTracksTreeNode(TracksTreeNode node, List<IWorkItem> workItems) {
		IWorkItem nodeWorkItem = null;
		UUID uid = node.workItemHandle.getItemId();
		
		for (Iterator<IWorkItem> I  = workItems.iterator(); I.hasNext();) {
			IWorkItem item = I.next();
			if (item.getItemId().equals(uid)) {
				nodeWorkItem = item;
				I.remove();
				break;
			}
		}
		assert nodeWorkItem != null;
		node.workItem = nodeWorkItem;
		return nodeWorkItem;
	}
	
	
	
	protected ISnapshotService getSnapshotService() {
		return (ISnapshotService) getService(ISnapshotService.class);
	}
	
	protected IAuditableServer getAuditableServer() {
		return (IAuditableServer) getService(IAuditableServer.class);
	}
	
	protected IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}
	
	protected IWorkItemServer getWorkItemServer() {
		return (IWorkItemServer) getService(IWorkItemServer.class);
	}
	
	protected IIterationPlanService getIterationPlanService() {
		return (IIterationPlanService) getService(IIterationPlanService.class);
	}
	
	/**
	 * Update the rolled up start and end dates for the iteration that was loaded into the items
	 * 
	 * @param params iteration identifiers and the rolled up dates to set
	 * @return The updated iteration
	 * @throws TeamRepositoryException
	 */
	public IterationItemDTO postUpdateIterationDates(ParamsUpdateIterationSchedule params) throws TeamRepositoryException {

		// Both ids must be UUIDs before any handle is built.
		if (!RestUtils.isUUID(params.itemId) || !RestUtils.isUUID(params.stateId)) {
			throw new TeamRepositoryException(Messages.getServerString("SnapshotRestService.NULL_ITERATION_IDENTIFIERS"));
		}

		IIterationHandle iterationHandle = (IIterationHandle)
				IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(params.itemId), UUID.valueOf(params.stateId));
		IIteration iteration = (IIteration) getRepositoryItemService().fetchItem(iterationHandle, 
				IRepositoryItemService.COMPLETE).getWorkingCopy();
		// Zero or negative values mean "leave unchanged". Only positive epoch milliseconds replace
		// a date.
		if (params.rolledUpStartDate > 0) {
			iteration.setStartDate(new Date(params.rolledUpStartDate));
		}
		
		if (params.rolledUpEndDate > 0) {
			iteration.setEndDate(new Date(params.rolledUpEndDate));
		}
		
		((IProcessService) getService(IProcessService.class)).saveProcessItem(iteration);
		// Re-read after saving so the returned DTO carries the new state id.
		iteration = (IIteration) getRepositoryItemService().fetchItem(iteration, IRepositoryItemService.COMPLETE);

		return createIterationDTO(iteration);
	}
		
	/**
	 *  Validates whether the given start and end dates of an iteration fit within its parent iteration or
	 *  development line and do not overlap its sibling iterations.
	 */
	public IterationScheduleValidationDTO getValidateIterationSchedule(ParamsUpdateIterationSchedule params) throws TeamRepositoryException {
		boolean				isValid = true;		

		// Reads the current state, since the state id is null. The parent's dates are compared
		// only where present.
		IIterationHandle handle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(params.itemId), null);
		IIteration iteration =  (IIteration) getRepositoryItemService().fetchItem(handle, 
			IRepositoryItemService.COMPLETE);
		IIterationHandle[] siblings = null;
		if (iteration.getParent() != null) {
			IIteration parentIteration = (IIteration) getRepositoryItemService().fetchItem(iteration.getParent(), 
					IRepositoryItemService.COMPLETE);

			//
			// If it has a parent check to see if it is >= parent start date and <= parents end date
			//
			if (parentIteration.getStartDate() != null && parentIteration.getStartDate().after(new Date(params.rolledUpStartDate)) 
					|| parentIteration.getEndDate() != null && parentIteration.getEndDate().before(new Date(params.rolledUpEndDate))) {
				isValid = false;
			} 
			// Siblings are the parent's children, or the development line's top-level iterations
			// when there is no parent. The iteration itself is skipped below.
			siblings = parentIteration.getChildren();
		//
		// If it has a parent development line check to see if it is >= parent start date and <= parents end date
		// 
		} else {
			IDevelopmentLine currentDevLine = (IDevelopmentLine) getRepositoryItemService().fetchItem(iteration.getDevelopmentLine(), 
					IRepositoryItemService.COMPLETE);

			if (currentDevLine.getStartDate() != null && currentDevLine.getStartDate().after(new Date(params.rolledUpStartDate)) ||
				currentDevLine.getEndDate() != null && currentDevLine.getEndDate().before(new Date(params.rolledUpEndDate))) {
				isValid = false;
			}
			siblings= currentDevLine.getIterations();
		}
		//
		// Check the new dates against the sibling iterations
		//
		if (isValid && siblings != null) {
			for (IIterationHandle siblingHandle : siblings) {
				if (!siblingHandle.sameItemId(iteration.getItemHandle())) {
					IIteration sibling = (IIteration) getRepositoryItemService().fetchItem(siblingHandle, 
							IRepositoryItemService.COMPLETE);
					if (sibling.getStartDate() != null && sibling.getStartDate().after(new Date(params.rolledUpStartDate)) &&
						sibling.getStartDate() != null && sibling.getStartDate().before(new Date(params.rolledUpEndDate))) {
							isValid = false;
							break;
					}
					if (sibling.getEndDate() != null && sibling.getEndDate().after(new Date(params.rolledUpStartDate)) &&
						sibling.getStartDate() != null && sibling.getStartDate().before(new Date(params.rolledUpEndDate))) {
							isValid = false;
							break;
					}
				}
			}
		}
		IterationScheduleValidationDTO result = SnapshotFactory.eINSTANCE.createIterationScheduleValidationDTO();
		result.setIsValidSchedule(isValid);
		result.setName(iteration.getLabel());
		if (iteration.getStartDate() != null)  {
			result.setCurrentStart(iteration.getStartDate().getTime());
		}
		if (iteration.getEndDate() != null)  {
			result.setCurrentEnd(iteration.getEndDate().getTime());
		}
		// A message is set only for an invalid schedule; the current dates are reported either
		// way.
		if (!isValid) {
			result.setMessage(Messages.getServerString("SnapshotRestService.ITERATION_SCHEDULE_INVALID"));
		}
		return result;
	}
	
	/**
	 * Populate the compare snapshot member with process iteration item data
	 * @param snapshotCompareMember compare snapshot
	 * @param processMemberItem process item to populate from
	 * @throws TeamRepositoryException if error occurs
	 */
	private void populateProcessItemsInSnapshotCompareMember(CompareSnapshotMember snapshotCompareMember,
			ProcessItemBaselineMember processMemberItem) throws TeamRepositoryException {
		
		if (processMemberItem != null) {
			snapshotCompareMember.scheduledStartDate = processMemberItem.getScheduledStartDate();
			snapshotCompareMember.scheduledEndDate = processMemberItem.getScheduledEndDate();
				
			IAuditableHandle iterationAuditableHandle = createHandle(IIteration.ITEM_TYPE, processMemberItem.getItem()
					.getItemId(), processMemberItem.getItem().getStateId());
			IIteration iterationState = (IIteration) getRepositoryItemService().fetchState(iterationAuditableHandle,
					IRepositoryItemService.COMPLETE);
			if (iterationState != null) {
				snapshotCompareMember.iterationStartDate = iterationState.getStartDate();
				snapshotCompareMember.iterationEndDate = iterationState.getEndDate();
			}
		}
	}
	
	/**
	 * Populate the compare snapshot member with estimate roll up item data
	 * @param snapshotCompareMember compare snapshot
	 * @param estimateRollUp estimate roll up to populate from
	 * @throws TeamRepositoryException if error occurs
	 */
	private void populateEstimateRollUpInSnapshotCompareMember(CompareSnapshotMember snapshotCompareMember,
			EstimateRollUp estimateRollUp) throws TeamRepositoryException {
		
		if (estimateRollUp != null) {
			// The total is the sum of the three state counts; estimatedCount is not part of it.
			// Work left is the absolute value, so 5 total and 8 completed gives 3.
			snapshotCompareMember.totalCount = estimateRollUp.getNewCount() + estimateRollUp.getInProgressCount()
					+ estimateRollUp.getResolvedCount();
			snapshotCompareMember.newCount = estimateRollUp.getNewCount();
			snapshotCompareMember.inProgressCount = estimateRollUp.getInProgressCount();
			snapshotCompareMember.resolvedCount = estimateRollUp.getResolvedCount();
			snapshotCompareMember.estimatedCount = estimateRollUp.getEstimatedCount();
					
			snapshotCompareMember.workLeft = Math.abs(estimateRollUp.getWork() - estimateRollUp.getWorkCompleted());
			snapshotCompareMember.workCompleted = estimateRollUp.getWorkCompleted();
		}
	}
	
	/**
	 * Populate the compare snapshot member with size roll up item data
	 * @param snapshotCompareMember compare snapshot
	 * @param sizeRollUp size roll up to populate from
	 * @throws TeamRepositoryException if error occurs
	 */
	private void populateSizeRollUpInSnapshotCompareMember(CompareSnapshotMember snapshotCompareMember,
			SizeRollUp sizeRollUp) throws TeamRepositoryException {
		
		if (sizeRollUp != null) {
			// Size left is signed, so 5 size and 8 completed gives -3.
			snapshotCompareMember.sizeLeft = sizeRollUp.getSize() - sizeRollUp.getSizeCompleted();
			snapshotCompareMember.sizeCompleted = sizeRollUp.getSizeCompleted();
			snapshotCompareMember.unit = sizeRollUp.getUnit();
		}
	}
	
	/**
	 * Populate the compare snapshot member with work item baseline member data
	 * @param snapshotCompareMember compare snapshot
	 * @param workItemMembers list of work item baseline members to populate from
	 * @throws TeamRepositoryException if error occurs
	 */
	private void populateWorkItemsInSnapshotCompareMember(CompareSnapshotMember snapshotCompareMember,
			List<WorkItemBaselineMember> workItemMembers) throws TeamRepositoryException {
		
		// For an empty list, the list and map stay null, which the comparison reads as "no items".
		if (workItemMembers == null || workItemMembers.isEmpty()) {
			return;
		}
		
		snapshotCompareMember.workItems = new ArrayList<WorkItemMemberDTO>();
		snapshotCompareMember.workItemMap = new HashMap<String, WorkItemDTO>();
	
		for (WorkItemBaselineMember workItemMember : workItemMembers) {
			if (getRepositoryItemService().itemExists(workItemMember.getItem())) {
				WorkItemMemberDTO workItemMemberDTO = createWorkItemMemberDTO(workItemMember);
				if (workItemMemberDTO != null) {
					snapshotCompareMember.workItems.add(workItemMemberDTO);						
					WorkItemDTO workItemDTO = workItemMemberDTO.getWorkitem();
					String workItemId = workItemDTO.getItemId();
					snapshotCompareMember.workItemMap.put(workItemId, workItemDTO);
				}
			}
		}
	}
}
