/*
 * Serves REST requests that create, update, archive and list test phases and key dates of test
 * plans, and turns them into DTOs. Create and update requests parse date strings, derive a missing
 * start or end date from a day count, post audit history events against the phase's target test
 * plan, and save through the test phase service. A batch entry point reads remove, add and update
 * operations from one JSON object. For each one it fills the single-item parameter object and
 * calls the same archive, create and update methods. Creation can also build an iteration tree on
 * the plan's timeline. Iteration listing rebuilds snapshot trees from mapped iteration states.
 */
package com.ibm.rqm.process.service.internal.rest;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.common.history.dto.ChangeEntry;
import com.ibm.rqm.integration.service.history.HistoryUtils;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseDetail;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.common.service.ITestPhaseService;
import com.ibm.rqm.process.common.service.rest.ITestPhaseRestService;
import com.ibm.rqm.process.common.web.process.dto.ProcessFactory;
import com.ibm.rqm.process.common.web.process.dto.TestPhaseDTO;
import com.ibm.rqm.process.common.web.process.dto.TestPhaseDetailDTO;
import com.ibm.rqm.process.common.web.process.dto.TestPhaseSummaryDTO;
import com.ibm.rqm.process.deployment.rest.IServerInfoRestService;
import com.ibm.rqm.process.factory.ProjectAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.rqmprocess.common.model.impl.TestPhaseDetailImpl;
import com.ibm.rqm.rqmprocess.common.model.query.BaseTestPhaseQueryModel;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.query.BaseIterationQueryModel;
import com.ibm.team.process.internal.common.rest.IterationDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Status;

/**
 * REST implementation of the test phase service. It holds no instance state: each method looks up
 * the repository, query, process and test phase services through getService when it needs them,
 * and the static fields below are its only shared values.
 */
public class TestPhaseRestService extends AbstractService implements ITestPhaseRestService{

	/**
	 * One tracer serves both the static and instance methods; most methods trace their parameters
	 * on entry and again just before returning.
	 */
	private static final ITracer logger = RlmTracer.getTracer("com.ibm.rqm.process.service");
	/**
	 * Iteration id that marks the shared parent iteration for test plan nodes built during REST
	 * creation. findImportRootIteration searches the timeline for it and creates it only when no
	 * iteration anywhere has this id.
	 */
	private static final String IMPORT_ITERATION_ID = "rqm_rest_import_root";
	/**
	 * Display name given to that root iteration when findImportRootIteration creates it.
	 */
	private static final String IMPORT_ITERATION_NAME = "Rest-Import";
	
	/**
	 * This method can be used to create a Plan phase from a REST call.
	 * 
	 * @param parameters
	 *            encapsulates the parameter to create a plan phase
	 * @return the newly created test phase.
	 */
	public ITestPhase postTestPhase(ParamsPostTestPhase parameters)throws TeamRepositoryException {
		// All validation below runs before any repository access, so a request missing a name or
		// test plan id fails without creating or saving anything.
		logger.trace(this.getClass(), "postTestPhase", Util.paramsToString(parameters));
		
		// check postedStartDate and postedEndDate, create new variables of type Timestamp
		Timestamp startDate = null;
		Timestamp endDate = null;
		Timestamp expectedStartDate = null;
		Timestamp expectedEndDate = null;
		
		// default tableType to 'phase' when not given
		if (parameters.tableType == null || parameters.tableType.equalsIgnoreCase("")) {
			parameters.tableType = "phase"; //$NON-NLS-1$
		}
		
		// validate the name, it is required
		if (parameters.name == null || parameters.name.equalsIgnoreCase("")) {
			throw new TeamRepositoryException(Messages.getClientString("Process_TestPhaseRestService_1")); //$NON-NLS-1$
		}
		
		// validate the plan ID, it is required
		if (parameters.testPlanId == null || parameters.testPlanId.equalsIgnoreCase("")) { //$NON-NLS-1$
			throw new TeamRepositoryException(Messages.getClientString("Process_TestPhaseRestService_2")); //$NON-NLS-1$
		}
		
		// validation of postedStartDate and postedEndDate, make sure they are not empty
		if (parameters.startDate != null && !parameters.startDate.equalsIgnoreCase("")) { //$NON-NLS-1$
			startDate = getDateFromString(parameters.startDate);
		}
		if (parameters.endDate != null && !parameters.endDate.equalsIgnoreCase("")) { //$NON-NLS-1$
			endDate = getDateFromString(parameters.endDate);
		}
		
		if (parameters.expectedStartDate != null && !parameters.expectedStartDate.equalsIgnoreCase("")) { //$NON-NLS-1$
			expectedStartDate = getDateFromString(parameters.expectedStartDate);
		}
		if (parameters.expectedEndDate != null && !parameters.expectedEndDate.equalsIgnoreCase("")) { //$NON-NLS-1$
			expectedEndDate = getDateFromString(parameters.expectedEndDate);
		}
	
		// The duration counts both end days, so N days span N-1 day lengths: with endDate on day
		// 10 and duration 5, startDate becomes day 10 minus 4 days, which is day 6. A duration of
		// 0 means none was given, and nothing is derived when both dates or neither date are
		// present.
		if (startDate == null && endDate != null && parameters.duration != 0){
			// If duration duration parameter is set, compute start date backwards from endDate
			long duration = (parameters.duration - 1) * 24L * 60L * 60L * 1000L;
			startDate = new Timestamp(endDate.getTime() - duration);
		}
		if (startDate != null && endDate == null && parameters.duration != 0){
			// If duration duration parameter is set, compute end date forward from StartDate
			long duration = (parameters.duration - 1) * 24L * 60L * 60L * 1000L;
			endDate = new Timestamp(startDate.getTime() + duration);
		}
		
		// Same derivation for the expected dates, driven by expectedDuration: expectedEndDate on
		// day 20 with expectedDuration 3 gives expectedStartDate on day 18.
		if (expectedStartDate == null && expectedEndDate != null && parameters.expectedDuration != 0){
			// If duration duration parameter is set, compute start date backwards from endDate
			long duration = (parameters.expectedDuration - 1) * 24L * 60L * 60L * 1000L;
			expectedStartDate = new Timestamp(expectedEndDate.getTime() - duration);
		}
		if (expectedStartDate != null && expectedEndDate == null && parameters.expectedDuration != 0){
			// If duration duration parameter is set, compute end date forward from StartDate
			long duration = (parameters.expectedDuration - 1) * 24L * 60L * 60L * 1000L;
			expectedEndDate = new Timestamp(expectedStartDate.getTime() + duration);
		}
		
		// The test plan id string is used as both the item id and the state id of the versioned
		// plan handle.
		UUID itemId = UUID.valueOf(parameters.testPlanId);
		IVersionedTestPlanHandle vTestplanHandle = (IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(itemId, itemId);
		
		// Get project area handle
		IProjectAreaHandle projectArea = createProjectAreaHandle(parameters.processArea);
		
		// Get owner handle
		IContributorHandle owner = null;
		// A given owner string becomes a contributor handle without being fetched, so the
		// contributor's existence is not checked here.
		if (parameters.owner != null && !parameters.owner.equalsIgnoreCase("")) {
			UUID uuid = UUID.valueOf(parameters.owner);
			
			owner = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(uuid, uuid);
			// TODO: validate and throw exception if owner handle is invalid
		}
		else {
			// With no owner given, the phase is owned by the null contributor handle from
			// getDefaultOwner.
			owner = getDefaultOwner();
		}
		
		// set parameters for test phase object
		ITestPhase testPhase = (ITestPhase) ITestPhase.ITEM_TYPE.createItem();
		testPhase.setTableType(parameters.tableType);
		testPhase.setName(parameters.name);
		testPhase.setDescription(parameters.description);
		testPhase.setStartDate(startDate);
		testPhase.setEndDate(endDate);
		testPhase.setExpectedDefects(parameters.expectedDefects);
		testPhase.setExpectedStartDate(expectedStartDate);
		testPhase.setExpectedEndDate(expectedEndDate);
		testPhase.setExpectedTotalPoints(parameters.expectedTotalPoints);
		testPhase.setExpectedValidityRate(parameters.expectedValidityRate);
		testPhase.setProjectArea(projectArea);
		
		 
		// The iteration handle carries no state id. When createIteration is set, this value is
		// replaced by the generated phase iteration further down.
		if (parameters.iterationItemId != null) {
			IIterationHandle iteration = (IIterationHandle)IIteration.ITEM_TYPE.createItemHandle(parameters.iterationItemId, null);
		    testPhase.setIteration(iteration);
    	}
 
		testPhase.setArchived(parameters.archived);
		
		// figure out a preliminary duration
		if (startDate != null && endDate != null) {
			int duration = (int) ((endDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000)) + 1;
			testPhase.setDuration(duration);
		}
		
		// Same inclusive day count for the expected window. It is set only when both expected
		// dates are known after derivation.
		if (expectedStartDate != null && expectedEndDate != null) {
			int duration = (int) ((expectedEndDate.getTime() - expectedStartDate.getTime()) / (24 * 60 * 60 * 1000)) + 1;
			testPhase.setExpectedDuration(duration);
		}
		
		testPhase.setTargetTestPlan(vTestplanHandle);
		testPhase.setOwner(owner);
		
		
		// ArtifactExternalIdConstraint needs two things from this service: how to read the
		// external id of an item it finds, and how to search every configuration of the project
		// area for other phases with the same external id. The phase's own item id is excluded
		// from that search. Whatever assertExternalId returns is the value stored.
		if(RestUtils.isParameterSet(parameters.externalId))
		{
			
				final UUID testPhaseItemId = testPhase.getItemId();
				ArtifactExternalIdConstraint ExecutionRequestExternalIdConstraint  = new ArtifactExternalIdConstraint(getRepositoryItemService(), (ITransactionService)getService(ITransactionService.class), testPhase.getItemType()){
	
					@Override
					public String getExternalId(IItemHandle handle) throws TeamRepositoryException {
						// Fetches the complete stored phase behind a candidate duplicate handle so
						// the constraint can compare its external id.
						ITestPhase duplicatedExecutionRequest = (ITestPhase)TestPhaseRestService.this.getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
						return duplicatedExecutionRequest.getExternalId();
					}
	
					@Override
					public IItemHandle[] findInRepository(boolean archived) throws TeamRepositoryException {
						// Queries with the phase's own item id and archived set to false; the
						// archived flag the constraint passes in is not forwarded.
						return TestPhaseRestService.this.getTestPhaseService().findDuplicateTestPhaseWithExternalIdInAllConfigurations(projectArea, testPhaseItemId, parameters.externalId,false);

					}
				};
		
				String externalId = ExecutionRequestExternalIdConstraint.assertExternalId(parameters.externalId);
				testPhase.setExternalId(externalId);
			
		}
		

		
		
		// Custom fields are copied as given, so a missing field stores null on the new phase.
		testPhase.setCustomField1(parameters.customField1);
		testPhase.setCustomField2(parameters.customField2);
		testPhase.setCustomField3(parameters.customField3);
		
		// Details are parsed only when the JSON parameter is set; setPhaseDetails replaces the
		// phase's detail list with the parsed entries.
		if(RestUtils.isParameterSet(parameters.phaseDetailJsonString)){
			setPhaseDetails(parameters.phaseDetailJsonString, testPhase);
		}
		
		logger.trace(this.getClass(), "postTestPhase", Util.paramsToString(parameters));
		
		// Builds the timeline iteration tree before the phase is saved: the test plan's node
		// iteration, found or created, gets a new child iteration for this phase. The phase then
		// points at that child iteration.
		if(parameters.createIteration) {
			IRepositoryItemService itemSvc = getRepositoryItemService();
			IProcessServerService processServerSvc = (IProcessServerService)getService(IProcessServerService.class);
			IProcessService processSvc = (IProcessService)getService(IProcessService.class);
			ITestPlanService testplanSvc = (ITestPlanService)getService(ITestPlanService.class);
			ITestPhaseService testPhaseService = getTestPhaseService();
			
			// The working copy of the versioned plan is kept so that a changed test plan can be
			// attached to it and saved at the end of this block.
			IVersionedTestPlan vTestplan = (IVersionedTestPlan)itemSvc.fetchItem(vTestplanHandle, null).getWorkingCopy();
			ITestPlan testplan = (ITestPlan)itemSvc.fetchItem(vTestplan.getTestPlan(), null);
			// The process area comes from the test plan's own record, not from the request's
			// processArea parameter.
			IProcessArea processArea = makeProcessAreaRepository().read(testplan.getProcessArea(), new String[]{});
			
			// The timeline is the development line of that process area. A working copy is fetched
			// because iterations may be added to it.
			IDevelopmentLineHandle timelineHandle = processServerSvc.getDevelopmentLine(processArea);
			IDevelopmentLine timeline = (IDevelopmentLine)itemSvc.fetchItem(timelineHandle, null).getWorkingCopy();
			// Collects every iteration and timeline that must be written, so all of them are saved
			// together in one call below.
			List<IProcessItem> processItemsToSave = new ArrayList<IProcessItem>();
			
			//Make the tree
			IIterationHandle tpIterationHandle = testplan.getIteration();
			IIteration tpIteration = null;
			ITestPhase newIterationTestPhase = null;
			// Only a plan with no iteration gets a new node iteration. It sits under the import
			// root when one is found or created, and otherwise directly under the timeline.
			if(tpIterationHandle == null){
				// findImportRootIteration may add the timeline to processItemsToSave itself when
				// it creates the root.
				IIteration rootIteration = findImportRootIteration(timeline, processItemsToSave);
				if(rootIteration == null){
					//No import root: create the testplan iteration directly under the timeline
					tpIteration = createTestPlanNodeIteration(timeline, null, testplan);
					timeline.addIteration(tpIteration);
					processItemsToSave.add(timeline);
				}else{
					tpIteration = createTestPlanNodeIteration(timeline, rootIteration, testplan);
				}
				// Taking a working copy here is what makes isWorkingCopy true further down, so the
				// plan is saved only when this branch ran.
				testplan = (ITestPlan)testplan.getWorkingCopy();
				testplan.setIteration(tpIteration);
				if(rootIteration != null){
					// The root was fetched without a working copy, so one is taken before adding
					// the new child.
					rootIteration = (IIteration)rootIteration.getWorkingCopy();
					rootIteration.addChild(tpIteration);
					processItemsToSave.add(rootIteration);
				}
				
				// A companion phase mirrors the new test plan node iteration: same name and
				// description, owner, plan and project area, with table type phase. The node thus
				// also appears among the plan's phases. It is saved only after the process items.
				newIterationTestPhase  = new ITestPhase.Builder()
				.setName(tpIteration.getName()).setDescription(tpIteration.getDescription())
				.setOwner(owner).setTableType("phase").setTargetTestPlan(vTestplanHandle)
				.setProjectArea(projectArea).setIteration(tpIteration).toTestPhase();
			}else{
				// The plan already has an iteration. A working copy is fetched so the phase
				// iteration can be added as its child.
				tpIteration = (IIteration)itemSvc.fetchItem(tpIterationHandle, null).getWorkingCopy();
			}
			
			//Create an iteration for the Test Phase
			IIteration testPhaseIteration = createPhaseIteration(timeline, tpIteration, testPhase);
			testPhase.setIteration(testPhaseIteration);
			// The parent iteration is saved in every case, because it always gains the new child.
			processItemsToSave.add(tpIteration);
			tpIteration.addChild(testPhaseIteration);
			processItemsToSave.add(testPhaseIteration);
			// The process items are saved before the companion phase, the test plan and the main
			// phase, all of which refer to these iterations.
			processSvc.saveProcessItemsWithOverride(processItemsToSave.toArray(new IProcessItem[processItemsToSave.size()]), true);
			if(newIterationTestPhase != null){
				testPhaseService.save(newIterationTestPhase);
			}
			if(testplan.isWorkingCopy()){
				vTestplan.setTestPlan(testplan);
				testplanSvc.save(vTestplan);
			}
		}
		
		// The returned phase is the saved result. The audit events below are built from the
		// unsaved testPhase object and the raw request strings.
		ITestPhase phase = getTestPhaseService().save(testPhase);
		
		// put audit history messages if necessary
		createEventIfNecessary(testPhase, Messages.getClientString("History_description"), null, parameters.description); //$NON-NLS-1$
		createEventIfNecessary(testPhase, Messages.getClientString("History_startDate"), null, parameters.startDate); //$NON-NLS-1$
		createEventIfNecessary(testPhase, Messages.getClientString("History_endDate"), null, parameters.endDate); //$NON-NLS-1$
		createEventIfNecessary(testPhase, Messages.getClientString("History_expectedStartDate"), null, parameters.expectedStartDate); //$NON-NLS-1$
		createEventIfNecessary(testPhase, Messages.getClientString("History_expectedEndDate"), null, parameters.expectedEndDate); //$NON-NLS-1$
		
		
		return phase;
	}

	/**
	 * Replaces the phase's details with one per JSON array element. Each element must be an object
	 * whose date, pointsAttempted, pointsCompleted and comment values are JSON strings or null,
	 * because each value is cast to String. An empty array leaves the phase with no details.
	 */
	private void setPhaseDetails(String phaseDetailJsonString, ITestPhase testPhase)throws TeamRepositoryException {
	    testPhase.getPhaseDetails().clear();
        JSONArray jsArray = toJSONArray(phaseDetailJsonString);
        
        // populate test phase data
        for (int i = 0 ;i < jsArray.size(); i++ ) {
            JSONObject jsObj = (JSONObject)jsArray.get(i);

            String date = (String)jsObj.get("date"); //$NON-NLS-1$
            String pa = (String)jsObj.get("pointsAttempted"); //$NON-NLS-1$
            String pc = (String)jsObj.get("pointsCompleted"); //$NON-NLS-1$
            String comment = (String)jsObj.get("comment"); //$NON-NLS-1$

            // The four raw strings are bundled into DetailData, then copied into a new detail
            // helper.
            ITestPhaseService.DetailData data = new ITestPhaseService.DetailData(date, pa, pc, comment );
            testPhase.getPhaseDetails().add(toTestPhaseDetail(data));
        }

    }

    /**
     * Static and stateless: it creates a new detail helper and copies the four DetailData fields
     * into it unchanged.
     */
    public static ITestPhaseDetail toTestPhaseDetail(ITestPhaseService.DetailData data) {
        ITestPhaseDetail detail = (ITestPhaseDetail) ITestPhaseDetail.HELPER_TYPE.createHelper();
        detail.setDate(data.date);
        detail.setPointsAttempted(data.pointsAttempted);
        detail.setPointsCompleted(data.pointsCompleted);
        detail.setComment(data.comment);
        return detail;
    }
    
    /**
     * Parses a JSON array text; an IOException from the parser is wrapped in a
     * TeamRepositoryException.
     */
    protected JSONArray toJSONArray(String jsonString) throws TeamRepositoryException {
        try {
            return JSONArray.parse(new StringReader(jsonString));
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

	/**
	 * Posts an audit event on the phase's target test plan only when HistoryUtils.doCreateEntry
	 * returns an entry for this attribute. The entry itself serves only as that test; the event
	 * text is built here from the two values.
	 */
	private void createEventIfNecessary(ITestPhase phase, String attributeName, String oldValue, String newValue) throws TeamRepositoryException {
		ChangeEntry entry = HistoryUtils.doCreateEntry(attributeName, oldValue, newValue);
		
		if (entry != null) {
			
			// A null old value is shown as an empty string, and a UTCMillis value is shown as
			// Timestamp text rather than the raw millisecond count.
			if (oldValue == null) {
				oldValue = ""; //$NON-NLS-1$
			}
			else if (oldValue.startsWith("UTCMillis")) { //$NON-NLS-1$
				oldValue = getDateFromString(oldValue).toString();
			}
			
			// The new value gets the same treatment: null becomes empty, and UTCMillis becomes
			// Timestamp text.
			if (newValue == null) {
				newValue = ""; //$NON-NLS-1$
			}
			else if (newValue.startsWith("UTCMillis")) { //$NON-NLS-1$
				newValue = getDateFromString(newValue).toString();
			}
			
			// Test Phase / or key date <id> modified ...
			String key;
			// The message key depends on the table type. Rows of type phase are reported as test
			// phase changes, and any other type as key date changes.
			if (phase.getTableType().equals("phase")) { //$NON-NLS-1$
				key = "History_TestPhaseModified"; //$NON-NLS-1$
			}
			else {
				key = "History_KeyDateModified"; //$NON-NLS-1$
			}
			
			// The message names the phase by id and name and the attribute in brackets. Both pass
			// through HistoryUtils.addUCC before being inserted.
			String modifiedMessage = Messages.getClientString(
					key,
					new Object[]{
							phase.getId() + ": (" + HistoryUtils.addUCC(phase.getName()) + ")",
							"[" + HistoryUtils.addUCC(attributeName) + "]" //$NON-NLS-1$
					}
				);
			
			String oldValueMessage = Messages.getClientString("History_OldValue", new Object[]{HistoryUtils.addUCC(oldValue)}); //$NON-NLS-1$
			String newValueMessage = Messages.getClientString("History_NewValue", new Object[]{HistoryUtils.addUCC(newValue)}); //$NON-NLS-1$
			
			// The three parts are joined with br tags, so the description is an HTML fragment with
			// one line each for what changed, the old value and the new value.
			String description = modifiedMessage + "<br/>" + oldValueMessage + "<br/>" + newValueMessage; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			
			IAuditEventService auditEventService = (IAuditEventService)getService(IAuditEventService.class);
			// The event is created after the outermost transaction and is attached to the target
			// test plan, not to the phase.
			auditEventService.createEventPostOutermostTransaction(phase.getTargetTestPlan(), description);
		}
	}


	/**
	 * This method can be used to update a test phase from a REST call.
	 * 
	 * @param parameters
	 *            encapsulates the parameter to update a plan phase
	 * @return the newly updated test phase.
	 */
	public ITestPhase postUpdateTestPhase(ParamsPostUpdateTestPhase parameters)throws TeamRepositoryException {
		// The phase is located by itemId when that is set, otherwise by numeric id; every later
		// step modifies a working copy of it.
		logger.trace(this.getClass(), "postUpdateTestPhase", Util.paramsToString(parameters));
		
		ITestPhase phase = null;
			
		Timestamp startDate = null;
		Timestamp endDate = null;
		Timestamp expectedStartDate = null;
		Timestamp expectedEndDate = null;
		
		// get the object of the phase to save up
		if (parameters.itemId != null && !parameters.itemId.equalsIgnoreCase("")) { //$NON-NLS-1$
			
			UUID itemId = UUID.valueOf(parameters.itemId);
			
			IItemHandle handle = ITestPhase.ITEM_TYPE.createItemHandle(itemId, itemId);
			// Fetched complete so that all attributes, including phase details, are present on the
			// working copy before it is changed and saved.
			phase = (ITestPhase)getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE).getWorkingCopy();
		}
		else if (parameters.id != null && !parameters.id.equalsIgnoreCase("")) { //$NON-NLS-1$
			// The true flag here is the same argument that getTestPhases fills from
			// includeArchived.
			ITestPhase phaseItem = getTestPhaseService().findTestPhaseById(parameters.id, true);
			
			if (phaseItem == null) {
				throw new TeamRepositoryException(Messages.getClientString("Process_TestPhaseRestService_3")); //$NON-NLS-1$
			}

			phase = (ITestPhase)phaseItem.getWorkingCopy();
		}
		
		// update the phase with the new data
		if (parameters.description != null) {
			createEventIfNecessary(phase, Messages.getClientString("History_description"), phase.getDescription(), parameters.description); //$NON-NLS-1$
			phase.setDescription(parameters.description);
		}
		
		// Unlike description, a date that is absent or empty clears the stored date. Audit values
		// compare only the text before the first space of Timestamp.toString, which is the date
		// part, so a change only in time of day still posts an event whose old and new texts are
		// equal.
		if (parameters.startDate != null && !parameters.startDate.equalsIgnoreCase("")) { //$NON-NLS-1$
			startDate = getDateFromString(parameters.startDate);
			String oldValue = phase.getStartDate() != null ? phase.getStartDate().toString().split(" ")[0] : null;
			String newValue = startDate != null ? startDate.toString().split(" ")[0] : null;
			createEventIfNecessary(phase, Messages.getClientString("History_startDate"), oldValue, newValue); //$NON-NLS-1$
			phase.setStartDate(startDate);
		}
		else {
			phase.setStartDate(null);
		}
		
		if (parameters.endDate != null && !parameters.endDate.equalsIgnoreCase("")) { //$NON-NLS-1$
			endDate = getDateFromString(parameters.endDate);
			String oldValue = phase.getEndDate() != null ? phase.getEndDate().toString().split(" ")[0] : null;
			String newValue = endDate != null ? endDate.toString().split(" ")[0] : null;
			createEventIfNecessary(phase, Messages.getClientString("History_endDate"), oldValue, newValue); //$NON-NLS-1$
			phase.setEndDate(endDate);
		}
		else {
			phase.setEndDate(null);
		}
		
		if (parameters.expectedStartDate != null && !parameters.expectedStartDate.equalsIgnoreCase("")) { //$NON-NLS-1$
			expectedStartDate = getDateFromString(parameters.expectedStartDate);
			String oldValue = phase.getExpectedStartDate() != null ? phase.getExpectedStartDate().toString().split(" ")[0] : null;
			String newValue = expectedStartDate != null ? expectedStartDate.toString().split(" ")[0] : null;
			createEventIfNecessary(phase, Messages.getClientString("History_expectedStartDate"), oldValue, newValue); //$NON-NLS-1$
			phase.setExpectedStartDate(expectedStartDate);
		}
		else {
			phase.setExpectedStartDate(null);
		}
		
		if (parameters.expectedEndDate != null && !parameters.expectedEndDate.equalsIgnoreCase("")) { //$NON-NLS-1$
			expectedEndDate = getDateFromString(parameters.expectedEndDate);
			String oldValue = phase.getExpectedEndDate() != null ? phase.getExpectedEndDate().toString().split(" ")[0] : null;
			String newValue = expectedEndDate != null ? expectedEndDate.toString().split(" ")[0] : null;
			createEventIfNecessary(phase, Messages.getClientString("History_expectedEndDate"), oldValue, newValue); //$NON-NLS-1$
			phase.setExpectedEndDate(expectedEndDate);
		}
		else {
			phase.setExpectedEndDate(null);
		}
		
		// figure out a preliminary duration
		if ((startDate != null) && (endDate != null)) {
			long duration = (phase.getEndDate().getTime() - phase.getStartDate().getTime()) / (24 * 60 * 60 * 1000);
			phase.setDuration((int) duration + 1);
		}
		else if ((startDate == null) && (endDate != null)) {  // if start date is not specified, try to set with duration parameter
			// Only the end date was given. With duration 3 and end on day 10, the start becomes
			// day 10 minus 2 days, which is day 8, and the duration is stored as 3, exactly as
			// given.
			if (parameters.duration != 0) {
				// If duration duration parameter is set, compute start date backwards from endDate
				long duration = (parameters.duration - 1) * 24L * 60L * 60L * 1000L;
				startDate = new Timestamp(endDate.getTime() - duration);
				
				String oldValue = phase.getStartDate() != null ? phase.getStartDate().toString().split(" ")[0] : null;
				String newValue = startDate != null ? startDate.toString().split(" ")[0] : null;
				
				createEventIfNecessary(phase, Messages.getClientString("History_startDate"), oldValue, newValue); //$NON-NLS-1$
				phase.setStartDate(startDate);
				phase.setDuration(parameters.duration);
			}
			else if (phase.getStartDate() != null) {
				long duration = (phase.getEndDate().getTime() - phase.getStartDate().getTime()) / (24 * 60 * 60 * 1000);
				phase.setDuration((int) duration + 1);
			}
			else {
				phase.setDuration(0);
			}
			
		}
		else if ((startDate != null) && (endDate == null)) { // if end date is not specified, try to set with duration parameter
			// Only the start date was given. With duration 3 and start on day 8, the end becomes
			// day 10 and the duration is stored as given.
			if (parameters.duration != 0) {
				// If duration parameter is set, compute end date forward from StartDate
				long duration = (parameters.duration - 1) * 24L * 60L * 60L * 1000L;
				endDate = new Timestamp(startDate.getTime() + duration);
				
				String oldValue = phase.getEndDate() != null ? phase.getEndDate().toString().split(" ")[0] : null;
				String newValue = endDate != null ? endDate.toString().split(" ")[0] : null;
				
				createEventIfNecessary(phase, Messages.getClientString("History_endDate"), oldValue, newValue); //$NON-NLS-1$
				phase.setEndDate(endDate);
				phase.setDuration(parameters.duration);
			}
			else if (phase.getEndDate() != null) {
				long duration = (phase.getEndDate().getTime() - phase.getStartDate().getTime()) / (24 * 60 * 60 * 1000);
				phase.setDuration((int) duration + 1);
			}
			else {
				phase.setDuration(0);
			}
			
		}
		else if ((parameters.duration != 0) && (phase.getStartDate() != null)) {
			// If duration duration parameter is set, compute end date forward from StartDate
			long duration = (parameters.duration - 1) * 24L * 60L * 60L * 1000L;
			endDate = new Timestamp(phase.getStartDate().getTime() + duration);
			
			String oldValue = phase.getEndDate() != null ? phase.getEndDate().toString().split(" ")[0] : null;
			String newValue = endDate != null ? endDate.toString().split(" ")[0] : null;
			
			createEventIfNecessary(phase, Messages.getClientString("History_endDate"), oldValue, newValue); //$NON-NLS-1$
			phase.setEndDate(endDate);
			phase.setDuration(parameters.duration);
		}
		else if ((parameters.duration != 0) && (phase.getEndDate() != null)) {
			// If duration duration parameter is set, compute start date backwards from endDate
			long duration = (parameters.duration - 1) * 24L * 60L * 60L * 1000L;
			startDate = new Timestamp(phase.getEndDate().getTime() - duration);
			
			String oldValue = phase.getStartDate() != null ? phase.getStartDate().toString().split(" ")[0] : null;
			String newValue = startDate != null ? startDate.toString().split(" ")[0] : null;
			
			createEventIfNecessary(phase, Messages.getClientString("History_startDate"), oldValue, newValue); //$NON-NLS-1$
			phase.setStartDate(startDate);
			phase.setDuration(parameters.duration);
		}
		else {
			phase.setDuration(0);
		}
		
		// Repeats the same case analysis for the expected dates, driven by expectedDuration
		// instead of duration.
		if ((expectedStartDate != null) && (expectedEndDate != null)) {
			long duration = (phase.getExpectedEndDate().getTime() - phase.getExpectedStartDate().getTime()) / (24 * 60 * 60 * 1000);
			phase.setExpectedDuration((int) duration + 1);
		}
		else if ((expectedStartDate == null) && (expectedEndDate != null)) {  // if start date is not specified, try to set with duration parameter
			// Only the expected end date was given: expectedDuration 4 with expected end on day 12
			// gives an expected start on day 9.
			if (parameters.expectedDuration != 0) {
				// If duration duration parameter is set, compute start date backwards from endDate
				long duration = (parameters.expectedDuration - 1) * 24L * 60L * 60L * 1000L;
				expectedStartDate = new Timestamp(expectedEndDate.getTime() - duration);
				
				String oldValue = phase.getExpectedStartDate() != null ? phase.getExpectedStartDate().toString().split(" ")[0] : null;
				String newValue = expectedStartDate != null ? expectedStartDate.toString().split(" ")[0] : null;
				
				createEventIfNecessary(phase, Messages.getClientString("History_expectedStartDate"), oldValue, newValue); //$NON-NLS-1$
				phase.setExpectedStartDate(expectedStartDate);
				phase.setExpectedDuration(parameters.expectedDuration);
			}
			else if (phase.getExpectedStartDate() != null) {
				long duration = (phase.getExpectedEndDate().getTime() - phase.getExpectedStartDate().getTime()) / (24 * 60 * 60 * 1000);
				phase.setExpectedDuration((int) duration + 1);
			}
			else {
				phase.setExpectedDuration(0);
			}
			
		}
		else if ((expectedStartDate != null) && (expectedEndDate == null)) { // if end date is not specified, try to set with duration parameter
			// Only the expected start date was given: expectedDuration 4 with expected start on
			// day 9 gives an expected end on day 12.
			if (parameters.expectedDuration != 0) {
				// If duration parameter is set, compute end date forward from StartDate
				long duration = (parameters.expectedDuration - 1) * 24L * 60L * 60L * 1000L;
				expectedEndDate = new Timestamp(expectedStartDate.getTime() + duration);
				
				String oldValue = phase.getExpectedEndDate() != null ? phase.getExpectedEndDate().toString().split(" ")[0] : null;
				String newValue = expectedEndDate != null ? expectedEndDate.toString().split(" ")[0] : null;
				
				createEventIfNecessary(phase, Messages.getClientString("History_expectedEndDate"), oldValue, newValue); //$NON-NLS-1$
				phase.setExpectedEndDate(expectedEndDate);
				phase.setExpectedDuration(parameters.expectedDuration);
			}
			else if (phase.getExpectedEndDate() != null) {
				long duration = (phase.getExpectedEndDate().getTime() - phase.getExpectedStartDate().getTime()) / (24 * 60 * 60 * 1000);
				phase.setExpectedDuration((int) duration + 1);
			}
			else {
				phase.setExpectedDuration(0);
			}
			
		}
		else if ((parameters.expectedDuration != 0) && (phase.getExpectedStartDate() != null)) {
			// If duration duration parameter is set, compute end date forward from StartDate
			long duration = (parameters.expectedDuration - 1) * 24L * 60L * 60L * 1000L;
			expectedEndDate = new Timestamp(phase.getExpectedStartDate().getTime() + duration);
			
			String oldValue = phase.getExpectedEndDate() != null ? phase.getExpectedEndDate().toString().split(" ")[0] : null;
			String newValue = expectedEndDate != null ? expectedEndDate.toString().split(" ")[0] : null;
			
			createEventIfNecessary(phase, Messages.getClientString("History_expectedEndDate"), oldValue, newValue); //$NON-NLS-1$
			phase.setExpectedEndDate(expectedEndDate);
			phase.setExpectedDuration(parameters.expectedDuration);
		}
		else if ((parameters.expectedDuration != 0) && (phase.getExpectedEndDate() != null)) {
			// If duration duration parameter is set, compute start date backwards from endDate
			long duration = (parameters.expectedDuration - 1) * 24L * 60L * 60L * 1000L;
			expectedStartDate = new Timestamp(phase.getExpectedEndDate().getTime() - duration);
			
			String oldValue = phase.getExpectedStartDate() != null ? phase.getExpectedStartDate().toString().split(" ")[0] : null;
			String newValue = expectedStartDate != null ? expectedStartDate.toString().split(" ")[0] : null;
			
			createEventIfNecessary(phase, Messages.getClientString("History_expectedStartDate"), oldValue, newValue); //$NON-NLS-1$
			phase.setExpectedStartDate(expectedStartDate);
			phase.setExpectedDuration(parameters.expectedDuration);
		}
		else {
			phase.setExpectedDuration(0);
		}
		

		//externalId can be set-only
		if (parameters.externalId != null && !parameters.externalId.trim().equals("")) { //$NON-NLS-1$
			// The value is stored as given. postTestPhase instead passes the external id through
			// ArtifactExternalIdConstraint.
			phase.setExternalId(parameters.externalId);
		}
		
		// A blank name is ignored, so an update can never clear the name. A real change posts an
		// event comparing the old name with the new one.
		if (parameters.name != null && !parameters.name.trim().equals("")) { //$NON-NLS-1$
			createEventIfNecessary(phase, Messages.getClientString("History_phaseName"), phase.getName(), parameters.name); //$NON-NLS-1$
			phase.setName(parameters.name);
		}

		// Custom fields change only when the request gives a non-blank value, so an update cannot
		// clear them.
		if (parameters.customField1 != null && !parameters.customField1.trim().equals("")) {
			phase.setCustomField1(parameters.customField1);
		}
		
		if (parameters.customField2 != null && !parameters.customField2.trim().equals("")) {
			phase.setCustomField2(parameters.customField2);
		}
		
		if (parameters.customField3 != null && !parameters.customField3.trim().equals("")) {
			phase.setCustomField3(parameters.customField3);
		}

		
		// These three values are always overwritten. If the request omits one, the phase gets
		// whatever default the parameter object holds.
		phase.setExpectedDefects(parameters.expectedDefects);
		phase.setExpectedTotalPoints(parameters.expectedTotalPoints);
		phase.setExpectedValidityRate(parameters.expectedValidityRate);

		
		
		// The iteration is replaced only when one is given; an update never detaches a phase from
		// its iteration.
		if(parameters.iterationItemId != null){
			IIterationHandle iteration = (IIterationHandle)IIteration.ITEM_TYPE.createItemHandle(parameters.iterationItemId, null);
		    phase.setIteration(iteration);
    	}
 
		// The archived flag is always taken from the request.
		phase.setArchived(parameters.archived);
		
		// Details change only when the JSON parameter is set, and then the whole list is replaced,
		// not merged.
		if(RestUtils.isParameterSet(parameters.phaseDetailJsonString)){
			setPhaseDetails(parameters.phaseDetailJsonString, phase);
		}
		
		logger.trace(this.getClass(), "postUpdateTestPhase", Util.paramsToString(parameters));
		
		// The saved phase is returned, not the working copy built above.
		ITestPhase newPhase = getTestPhaseService().save(phase);
		
		return newPhase;
	}
	
	// helper method to get a sql timestamp from the given string
	private Timestamp getDateFromString(String date) {
		logger.trace(this.getClass(), "getDateFromString", Util.paramsToString(date));
		
		// check to see if date is of the form UTCMillis(%d) format
		if (date.contains("UTCMillis")) { //$NON-NLS-1$
			
			// string format is correct, retrieve the date in millis
			date = date.replace("UTCMillis", ""); //$NON-NLS-1$ //$NON-NLS-2$
			
			return new Timestamp(Long.parseLong(date));
		}
		
		// string is in format (%Y-%m-%d)
		else if (date.indexOf(":") == -1) { //$NON-NLS-1$
			// Each part is parsed as an integer, so a value with fewer than three dash-separated
			// parts fails on the array index.
			String[] params = date.split("-"); //$NON-NLS-1$
			// Starting from millisecond 0 and then using the deprecated year, month and day
			// setters works in the JVM's default time zone.
			Timestamp retDate = new Timestamp(0L);
			retDate.setYear(Integer.parseInt(params[0]) - 1900);
			// The month is one-based in the input, and the modulo keeps the result at most 11: an
			// input month of 13 becomes (13 - 1) % 12 = 0.
			retDate.setMonth((Integer.parseInt(params[1]) - 1) % 12);
			retDate.setDate(Integer.parseInt(params[2]));
			
			logger.trace(this.getClass(), "getDateFromString", Util.paramsToString(date));
			return retDate;
		}
		
		// string is in java.sql.timestamp format. pass to Timestamp.valueOf
		else {
			logger.trace(this.getClass(), "getDateFromString", Util.paramsToString(date));
			// Timestamp.valueOf needs the JDBC escape form of date, time and optional fraction;
			// other text makes it throw IllegalArgumentException.
			return Timestamp.valueOf(date);
		}
	}

	/**
	 * The project area is required. After that the filters are tried in a fixed order: test plan
	 * id, then external id, then numeric id, then all phases of the project area. The first one
	 * that is set decides the query and the others are ignored.
	 */
	public ITestPhase[] getTestPhases(ParamsGetTestPhases parameters) throws TeamRepositoryException{
		logger.trace(this.getClass(), "getTestPhases", Util.paramsToString(parameters));
		
		if(!RestUtils.isParameterSet(parameters.processArea)){
			logger.trace(this.getClass(), "getTestPhases", Util.paramsToString(parameters));
			throw new TeamRepositoryException(Messages.getClientString("Process_TestPhaseRestService_5")); //$NON-NLS-1$
		}
		
		IProjectAreaHandle projectArea = createProjectAreaHandle(parameters.processArea);
		
		if(parameters.testPlanId != null && !parameters.testPlanId.equalsIgnoreCase("")){
			
			UUID uuid = UUID.valueOf(parameters.testPlanId);
			
			IVersionedTestPlanHandle testplan =(IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(uuid, null);
			if(projectArea == null){
				throw new TeamRepositoryException(Messages.getClientString("Process_TestPhaseRestService_5")); //$NON-NLS-1$
			}
			// An iteration id narrows the result to phases under that root iteration for the plan.
			// This query is passed true rather than includeArchived.
			if(RestUtils.isParameterSet(parameters.iterationId)){
				IIterationHandle iteration = (IIterationHandle)IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(parameters.iterationId), null);
				return getTestPhaseService().findAllTestPhasesUnderRootIterationForTestPlan(projectArea, true, testplan, iteration);
			}
			
			logger.trace(this.getClass(), "getTestPhases", Util.paramsToString(parameters));
			// Without an iteration id, all phases of the plan are returned, honouring
			// includeArchived.
			return getTestPhaseService().findAllTestPhaseByPlan(projectArea, parameters.includeArchived, testplan);
		}
		else if(parameters.externalId != null && !parameters.externalId.equalsIgnoreCase("")){
			logger.trace(this.getClass(), "getTestPhases", Util.paramsToString(parameters));
			return getTestPhaseService().findTestPhaseByExternalId(projectArea, parameters.includeArchived, parameters.externalId);
		}
		else if(parameters.id != null && !parameters.id.equalsIgnoreCase("")){
			logger.trace(this.getClass(), "getTestPhases", Util.paramsToString(parameters));
			// The id lookup always returns a one-element array holding whatever findTestPhaseById
			// returns.
			return new ITestPhase[]{getTestPhaseService().findTestPhaseById(parameters.id, parameters.includeArchived)};
		}else{
			logger.trace(this.getClass(), "getTestPhases", Util.paramsToString(parameters));
			return getTestPhaseService().findAllTestPhase(projectArea, parameters.includeArchived);
		}
	}
	
	/**
	 * Same selection as getTestPhases; returnInMillis chooses between millisecond strings and
	 * Timestamp text for the dates.
	 */
	public TestPhaseDTO [] getTestPhasesDTO(ParamsGetTestPhases parameters) throws TeamRepositoryException{
		logger.trace(this.getClass(), "getTestPhasesDTO", Util.paramsToString(parameters));
		
		logger.trace(this.getClass(), "getTestPhasesDTO", Util.paramsToString(parameters));
		return toDTO(getTestPhases(parameters), parameters.returnInMillis);
	}
	
	/**
	 * With a test plan id, external id or numeric id, full phases are loaded and converted one by
	 * one. Otherwise a column-only data query reads every phase-type row of the project area
	 * directly.
	 */
	public TestPhaseSummaryDTO [] getTestPhasesSummaryDTO(ParamsGetTestPhases parameters) throws TeamRepositoryException{
		
		if(((parameters.testPlanId != null && !parameters.testPlanId.equalsIgnoreCase("")))
		   || (parameters.externalId != null && !parameters.externalId.equalsIgnoreCase(""))
		   || (parameters.id != null && !parameters.id.equalsIgnoreCase(""))){
			return toSummaryDTO(getTestPhases(parameters));
		}else{
			if(!RestUtils.isParameterSet(parameters.processArea)){
				throw new TeamRepositoryException(Messages.getClientString("Process_TestPhaseRestService_5")); //$NON-NLS-1$
			}
			IProjectAreaHandle projectArea = createProjectAreaHandle(parameters.processArea);
			if(projectArea == null){
				throw new TeamRepositoryException(Messages.getClientString("Process_TestPhaseRestService_5")); //$NON-NLS-1$
			}
			BaseTestPhaseQueryModel.TestPhaseQueryModel model = BaseTestPhaseQueryModel.TestPhaseQueryModel.ROOT;
			IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(model);
			boolean iterationExists = false;
			// The selection order fixes the row columns: 0 is id, 1 is item id, 2 is name and 3 is
			// the plan's item id. Column 4, the iteration item id, is present only when
			// iterationExists is true.
			query.select(model.id());
			query.select(model.itemId());
			query.select(model.name());
			query.select(model.targetTestPlan().itemId());
			if(model.iteration() != null){
				iterationExists = true;
				query.select(model.iteration().itemId());
			}
			query.distinct();
			// The two arguments are bound in order at the query call: the string phase for table
			// type, then the project area handle. Rows of other table types, such as key dates,
			// are left out.
			IPredicate predicate = model.tableType()._eq(query.newStringArg());
			predicate = predicate._and(model.projectArea()._eq(query.newItemHandleArg()));
			query.filter(predicate);
			
			IQueryService qSvc = (IQueryService)getService(IQueryService.class);
			
			// Results arrive in pages of 512 rows. Names come straight from the phase rows, not
			// from the iteration label that testPhaseToSummaryDTO uses.
			IDataQueryPage page = qSvc.queryData(query, new Object[]{"phase", projectArea}, 512);
			List<TestPhaseSummaryDTO> dtos = new ArrayList<TestPhaseSummaryDTO>();
			while(true){
				
				int n = page.getSize();
				for(int i =0;i<n;i++){
					IDataRow row = page.getRow(i);
					TestPhaseSummaryDTO dto = ProcessFactory.eINSTANCE.createTestPhaseSummaryDTO();
					dto.setId(row.getInt(0));
					dto.setItemId(((UUID)row.getObject(1)).getUuidValue());
					dto.setName(row.getString(2));
					dto.setTargetTestPlanUUID(((UUID)row.getObject(3)).getUuidValue());
					if(iterationExists){
						dto.setIterationItemId((UUID)row.getObject(4));
					}
					dtos.add(dto);
				}
				// Pages are read until hasNext is false; each next page is fetched from the token
				// and position of the current one.
				if(!page.hasNext()){
					break;
				}
				page = (IDataQueryPage)qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
				
			}
			return dtos.toArray(new TestPhaseSummaryDTO[dtos.size()]);
		}
	}
	
	/**
	 * Copies the phase into a full DTO. Dates become millisecond strings or Timestamp text
	 * depending on returnInMillis, and null dates are left unset.
	 */
	public TestPhaseDTO testPhaseToDTO(ITestPhase phase, boolean returnInMillis) throws TeamRepositoryException{
		logger.trace(this.getClass(), "testPhaseToDTO", Util.paramsToString(phase));
		TestPhaseDTO dto = ProcessFactory.eINSTANCE.createTestPhaseDTO();
		dto.setDescription(phase.getDescription());
		dto.setDuration(phase.getDuration());
		dto.setExpectedDuration(phase.getExpectedDuration());
		
		if (returnInMillis) {
			if(phase.getEndDate() != null){
				dto.setEndDate(String.valueOf(phase.getEndDate().getTime()));
			}
			if(phase.getStartDate() != null){
				dto.setStartDate(String.valueOf(phase.getStartDate().getTime()));
			}
			if(phase.getExpectedEndDate() != null){
				dto.setExpectedEndDate(String.valueOf(phase.getExpectedEndDate().getTime()));
			}
			if(phase.getExpectedStartDate() != null){
				dto.setExpectedStartDate(String.valueOf(phase.getExpectedStartDate().getTime()));
			}
		} else {
			if(phase.getEndDate() != null){
				dto.setEndDate(phase.getEndDate().toString());
			}
			if(phase.getStartDate() != null){
				dto.setStartDate(phase.getStartDate().toString());
			}
			if(phase.getExpectedEndDate() != null){
				dto.setExpectedEndDate(phase.getExpectedEndDate().toString());
			}
			if(phase.getExpectedStartDate() != null){
				dto.setExpectedStartDate(phase.getExpectedStartDate().toString());
			}
		}
		dto.setId(phase.getId());
		dto.setItemId(phase.getItemId().getUuidValue());
		dto.setStateId(phase.getStateId().getUuidValue());
		dto.setName(phase.getName());
		dto.setTargetTestPlanUUID(phase.getTargetTestPlan().getItemId().getUuidValue());
		
		dto.setExpectedDefects(phase.getExpectedDefects());
		dto.setExpectedTotalPoints(phase.getExpectedTotalPoints());
		dto.setExpectedValidityRate(phase.getExpectedValidityRate());
		
		// The owner contributor is fetched on every call to fill the owner DTO.
		IContributor owner = (IContributor)getRepositoryItemService().fetchItem(phase.getOwner(), null);
		dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
		
		dto.setArchived(phase.isArchived());
		
		// When the phase has an iteration, the iteration's label replaces the phase name, and its
		// start and end dates replace the phase dates when they are non-null. The expected dates
		// always stay the phase's own.
		if(phase.getIteration() != null){
			dto.setIterationItemId(phase.getIteration().getItemId());
			IIteration iteration = (IIteration)getRepositoryItemService().fetchItem(phase.getIteration(), IRepositoryItemService.COMPLETE);
			dto.setName(iteration.getLabel());
			
			if (returnInMillis) {
				if(iteration.getStartDate() != null){
					dto.setStartDate(String.valueOf(iteration.getStartDate().getTime()));
				}
				if(iteration.getEndDate() != null){
					dto.setEndDate(String.valueOf(iteration.getEndDate().getTime()));
				}
			} else {
				if(iteration.getStartDate() != null){
					dto.setStartDate(iteration.getStartDate().toString());
				}
				if(iteration.getEndDate() != null){
					dto.setEndDate(iteration.getEndDate().toString());
				}
			}		}
		
		// iterate over, convert and add phase details
        List<TestPhaseDetailImpl> phaseList = phase.getPhaseDetails();
		// Each detail date is written twice, once as a Timestamp and once as milliseconds.
		for(TestPhaseDetailImpl detail : phaseList){
			Timestamp date = detail.getDate();
			TestPhaseDetailDTO detailDto = ProcessFactory.eINSTANCE.createTestPhaseDetailDTO();

            detailDto.setPointsAttempted(detail.getPointsAttempted());
            detailDto.setPointsCompleted(detail.getPointsCompleted());
            detailDto.setDate(date);
            detailDto.setDateMilliseconds(date.getTime());
            detailDto.setComment(detail.getComment());

            dto.getTestPhaseDetails().add(detailDto);
		}


		logger.trace(this.getClass(), "testPhaseToDTO", Util.paramsToString(phase));
		return dto;
	}
	
	/**
	 * A lighter DTO with only id, item id, name and plan. As in testPhaseToDTO, a linked iteration
	 * supplies the name through its label, which costs one fetch per phase.
	 */
	public TestPhaseSummaryDTO testPhaseToSummaryDTO(ITestPhase phase) throws TeamRepositoryException{
		logger.trace(this.getClass(), "testPhaseToDTO", Util.paramsToString(phase));
		TestPhaseSummaryDTO dto = ProcessFactory.eINSTANCE.createTestPhaseSummaryDTO();
		dto.setId(phase.getId());
		dto.setItemId(phase.getItemId().getUuidValue());
		dto.setName(phase.getName());
		dto.setTargetTestPlanUUID(phase.getTargetTestPlan().getItemId().getUuidValue());
		
		if(phase.getIteration() != null){
			IIteration iteration = (IIteration)getRepositoryItemService().fetchItem(phase.getIteration(), IRepositoryItemService.COMPLETE);
			dto.setIterationItemId(phase.getIteration().getItemId());
			dto.setName(iteration.getLabel());
		}
		logger.trace(this.getClass(), "testPhaseToDTO", Util.paramsToString(phase));
		return dto;
	}
	
	/**
	 * Converts each phase in array order; an empty input gives an empty array.
	 */
	public TestPhaseDTO[] toDTO(ITestPhase[] phases, boolean returnInMillis) throws TeamRepositoryException{
		logger.trace(this.getClass(), "toDTO", Util.paramsToString(new Object[]{phases}));
		List<TestPhaseDTO> dtos = new ArrayList<TestPhaseDTO>();
		for(ITestPhase phase : phases){
			dtos.add(testPhaseToDTO(phase, returnInMillis));
		}
		logger.trace(this.getClass(), "toDTO", Util.paramsToString(new Object[]{phases}));
		return dtos.toArray(new TestPhaseDTO[dtos.size()]);
	}
	
	/**
	 * Summary counterpart of toDTO, keeping the input order.
	 */
	public TestPhaseSummaryDTO[] toSummaryDTO(ITestPhase[] phases) throws TeamRepositoryException{
		logger.trace(this.getClass(), "toDTO", Util.paramsToString(new Object[]{phases}));
		List<TestPhaseSummaryDTO> summaryDtos = new ArrayList<TestPhaseSummaryDTO>();
		for(ITestPhase phase : phases){
			summaryDtos.add(testPhaseToSummaryDTO(phase));
		}
		logger.trace(this.getClass(), "toDTO", Util.paramsToString(new Object[]{phases}));
		return summaryDtos.toArray(new TestPhaseSummaryDTO[summaryDtos.size()]);
	}

	/**
	 * Removal archives the phase through the test phase service rather than deleting it. A project
	 * area is required even though it is not otherwise used, and itemId takes precedence over id.
	 */
	public void postDeleteTestPhase(ParamsPostDeleteTestPhase parameters) throws TeamRepositoryException{
		logger.trace(this.getClass(), "postDeleteTestPhase", Util.paramsToString(parameters));
		
		IProjectAreaHandle projectArea = createProjectAreaHandle(parameters.processArea);
		if(projectArea == null){
			logger.trace(this.getClass(), "postDeleteTestPhase", Util.paramsToString(parameters));
			throw new TeamRepositoryException(Messages.getClientString("Process_TestPhaseRestService_5")); //$NON-NLS-1$
		}
		
		if(parameters.itemId != null && !parameters.itemId.equalsIgnoreCase("")){
			
			UUID uuid = UUID.valueOf(parameters.itemId);
			
			ITestPhaseHandle phase =(ITestPhaseHandle )ITestPhase.ITEM_TYPE.createItemHandle(uuid, uuid);
			getTestPhaseService().archive(phase, true, true);
		}else{
			if(parameters.id == null || parameters.id.equalsIgnoreCase("")){
				throw new TeamRepositoryException(Messages.getClientString("Process_TestPhaseRestService_4")); //$NON-NLS-1$
			}else{
				// The id lookup passes false for the flag that getTestPhases fills from
				// includeArchived.
				ITestPhase phase = getTestPhaseService().findTestPhaseById(parameters.id, false);
				getTestPhaseService().archive(phase, true, true);
			}
		}
		
		logger.trace(this.getClass(), "postDeleteTestPhase", Util.paramsToString(parameters));
	}

	/**
	 * Applies the operations in a fixed order: all remove entries, then all add entries, then all
	 * update entries, each in array order. An exception from any operation stops the loop and
	 * propagates. The returned value is the first test plan id of the request, or null.
	 */
	private String postBatchUpdate(ParamsPostBatchUpdate parameters) throws TeamRepositoryException {
		logger.trace(this.getClass(), "postBatchUpdate", Util.paramsToString(parameters));
		String itemId = null;
		try {
			// operationJson must be a JSON object. Parse failures are logged and rethrown as a
			// TeamRepositoryException, so no operation is applied.
			JSONObject operations = JSONObject.parse(new StringReader(parameters.operationJson));
			// This first test plan id is also the default plan for add entries that do not name
			// one.
			itemId = parameters.testPlanId!=null?parameters.testPlanId[0]:null;
			
			JSONArray deleteoperations = (JSONArray)operations.get("remove");
			if(deleteoperations != null){
				for(int i =0 ;i<deleteoperations.size();i++){
					JSONObject obj = (JSONObject)deleteoperations.get(i);
					ITestPhaseRestService.ParamsPostDeleteTestPhase deleteParams = new ITestPhaseRestService.ParamsPostDeleteTestPhase();
					// Each remove entry inherits the batch's process area, and deletion by itemId
					// or id follows postDeleteTestPhase's rules.
					deleteParams.touchTestPlan = false;
					if(obj.get("id")!= null){
						deleteParams.id = obj.get("id").toString();
					}
					if(obj.get("itemId") != null){
						deleteParams.itemId = obj.get("itemId").toString();
					}
					deleteParams.processArea = parameters.processArea;
					postDeleteTestPhase(deleteParams);
				}
			}
			JSONArray addoperations = (JSONArray)operations.get("add");
			if(addoperations != null){
				for(int i =0 ;i<addoperations.size();i++){
					JSONObject obj = (JSONObject)addoperations.get(i);
					ITestPhaseRestService.ParamsPostTestPhase addParams = new ITestPhaseRestService.ParamsPostTestPhase();
					if(obj.get("tableType") != null){
						addParams.tableType = obj.get("tableType").toString();
					}
					if(obj.get("description") != null){
						addParams.description = obj.get("description").toString();
					}
					if(obj.get("endDate") != null){
						addParams.endDate = obj.get("endDate").toString();
					}
					if(obj.get("name") != null){
						addParams.name = obj.get("name").toString();
					}
					if(obj.get("startDate")!=null){
						addParams.startDate = obj.get("startDate").toString();
					}
					if(obj.get("expectedEndDate") != null){
						addParams.expectedEndDate = obj.get("expectedEndDate").toString();
					}
					if(obj.get("expectedStartDate")!=null){
						addParams.expectedStartDate = obj.get("expectedStartDate").toString();
					}
					// An entry's own testPlanId wins over the batch-level one.
					if(obj.get("testPlanId") != null){
						addParams.testPlanId = obj.get("testPlanId").toString();
					}else{
						addParams.testPlanId = itemId;
					}
					if(obj.get("duration") !=null){
						// Durations may be written as text such as 5 days, 5d or 5; text that does
						// not match becomes 0, which postTestPhase treats as no duration.
						addParams.duration = getDurationFromString(obj.get("duration").toString());
					}
					if(obj.get("owner")!=null){
						addParams.owner = obj.get("owner").toString();
					}
					if(obj.get("externalId")!=null){
						addParams.externalId = obj.get("externalId").toString();
					}
					if(obj.get("expectedDuration")!=null){
						addParams.expectedDuration = getDurationFromString(obj.get("expectedDuration").toString());
					}					
					if(obj.get("expectedDefects")!=null){
						// Numeric fields go through Long.parseLong or Integer.parseInt, so a
						// non-numeric value throws NumberFormatException, which this catch does
						// not handle.
						addParams.expectedDefects = Long.parseLong(obj.get("expectedDefects").toString());
					}					
					if(obj.get("expectedTotalPoints")!=null){
						addParams.expectedTotalPoints = Long.parseLong(obj.get("expectedTotalPoints").toString());
					}
					if(obj.get("expectedValidityRate")!=null){
						addParams.expectedValidityRate = Integer.parseInt(obj.get("expectedValidityRate").toString());
					}
					if(obj.get("iterationItemId")!=null){
						addParams.iterationItemId = UUID.valueOf(obj.get("iterationItemId").toString());
					}
					if(obj.get("archived")!=null){
						addParams.archived = Boolean.parseBoolean(obj.get("archived").toString());
					}
					addParams.processArea = parameters.processArea;
					postTestPhase(addParams);
				}
			}
			
			JSONArray updateoperations = (JSONArray)operations.get("update");
			if(updateoperations != null){
				for(int i =0 ;i<updateoperations.size();i++){
					JSONObject obj = (JSONObject)updateoperations.get(i);
					// Update entries are matched by itemId or id, following postUpdateTestPhase,
					// which prefers itemId when both are present.
					ITestPhaseRestService.ParamsPostUpdateTestPhase updateParams = new ITestPhaseRestService.ParamsPostUpdateTestPhase();
					if(obj.get("itemId")!=null){
						updateParams.itemId = obj.get("itemId").toString();
					}
					if(obj.get("id")!=null){
						updateParams.id = obj.get("id").toString();
					}
					if(obj.get("description")!=null){
						updateParams.description = obj.get("description").toString();
					}
					if(obj.get("name") != null){
						updateParams.name = obj.get("name").toString();
					}
					if(obj.get("startDate")!=null){
						updateParams.startDate = obj.get("startDate").toString();
					}
					if(obj.get("endDate") != null){
						updateParams.endDate = obj.get("endDate").toString();
					}
					if(obj.get("expectedEndDate") != null){
						updateParams.expectedEndDate = obj.get("expectedEndDate").toString();
					}
					if(obj.get("expectedStartDate")!=null){
						updateParams.expectedStartDate = obj.get("expectedStartDate").toString();
					}
					if(obj.get("duration") !=null){
						updateParams.duration = getDurationFromString(obj.get("duration").toString());
					}
					if(obj.get("owner")!= null){
						updateParams.owner = obj.get("owner").toString();
					}
					if(obj.get("externalId")!=null){
						updateParams.externalId = obj.get("externalId").toString();
					}
					if(obj.get("expectedDuration")!=null){
						updateParams.expectedDuration = getDurationFromString(obj.get("expectedDuration").toString());
					}					
					if(obj.get("expectedDefects")!=null){
						updateParams.expectedDefects = Long.parseLong(obj.get("expectedDefects").toString());
					}					
					if(obj.get("expectedTotalPoints")!=null){
						updateParams.expectedTotalPoints = Long.parseLong(obj.get("expectedTotalPoints").toString());
					}
					if(obj.get("expectedValidityRate")!=null){
						updateParams.expectedValidityRate = Integer.parseInt(obj.get("expectedValidityRate").toString());
					}
					if(obj.get("iterationItemId")!=null){
						updateParams.iterationItemId = UUID.valueOf(obj.get("iterationItemId").toString());
					}
					updateParams.processArea = parameters.processArea;
					postUpdateTestPhase(updateParams);
				}
			}
			
		} catch (IOException e) {
			logger.trace(this.getClass(), "postBatchUpdate", e.getMessage(), e);
			throw new TeamRepositoryException(e);
		} finally {
			logger.trace(this.getClass(), "postBatchUpdate", Util.paramsToString(parameters));
		}
		return itemId;
	}

	/**
	 * The default owner is a handle to the null contributor id from DefaultModel, built without a
	 * state id.
	 */
	protected IContributorHandle getDefaultOwner() {
		logger.trace(this.getClass(), "getDefaultOwner", null);
		logger.trace(this.getClass(), "getDefaultOwner", null);
		return (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
		
	}

	/**
	 * Extracts a whole number of days. Both patterns are anchored. 5 days and 5day match the first
	 * pattern, and 7d and 7 match the second. 7 weeks, -3 and an empty string return 0. A digit
	 * run beyond int range makes Integer.parseInt throw.
	 */
	public static int getDurationFromString(String durationString) {
		logger.trace(TestPhaseRestService.class, "getDurationFromString", Util.paramsToString(durationString));
		String[] patterns = {"^(\\d+)\\s*days?$","^(\\d+)\\s*d?$"};
		for (String pattern : patterns) {
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(durationString);
			if (m.matches()) {
				logger.trace(TestPhaseRestService.class, "getDurationFromString", Util.paramsToString(durationString));
				return Integer.parseInt(m.group(1));
			}
		}
		logger.trace(TestPhaseRestService.class, "getDurationFromString", Util.paramsToString(durationString));
		return 0;
	}

	@Override
	public ITransactionStatus save(TransactionItem item, ParamsPostBatchUpdate parameters) throws TeamRepositoryException{
		logger.trace(TestPhaseRestService.class, "save", Util.paramsToString(item, parameters));
		// The transaction item's process area overrides any processArea the caller set, and every
		// batch operation then uses it.
		parameters.processArea = item.getProcessAreaItemId().getUuidValue();
		String itemId = null;
		// An empty or missing operation list does nothing and still reports OK, with a null item
		// id.
		if(parameters.operationJson != null && !parameters.operationJson.equalsIgnoreCase("")){
			itemId = postBatchUpdate(parameters);
		}
		
		logger.trace(TestPhaseRestService.class, "save", Util.paramsToString(item, parameters));
		// The status carries the first test plan id of the batch as a UUID when one was given.
		return new TransactionStatus(Status.OK_STATUS, itemId!= null? UUID.valueOf(itemId):null, null);
	}
	
	/**
	 * Adding a link needs no work for test phases, so this callback does nothing.
	 */
	public void linkAdded(IReference link) throws TeamRepositoryException{
	}

	/**
	 * Same filter order as getTestPhases: test plan id, external id, numeric id, then all. Here
	 * the project area is optional and may be null when processArea is unset.
	 */
	public ITestPhase[] getKeyDates(ParamsGetKeyDates parameters)throws TeamRepositoryException {
		logger.trace(this.getClass(), "getKeyDates", Util.paramsToString(parameters));
		
		if(parameters.testPlanId != null && !parameters.testPlanId.equalsIgnoreCase("")){
			
			UUID uuid = UUID.valueOf(parameters.testPlanId);
			
			IVersionedTestPlanHandle testplan =(IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(uuid, uuid);
			IProjectAreaHandle projectArea = createProjectAreaHandle(parameters.processArea);
			logger.trace(this.getClass(), "getKeyDates", Util.paramsToString(parameters));
			return getTestPhaseService().findAllKeyDateByPlan(projectArea, parameters.includeArchived, testplan);
		}
		else if(parameters.externalId != null && !parameters.externalId.equalsIgnoreCase("")){
			logger.trace(this.getClass(), "getKeyDates", Util.paramsToString(parameters));
			IProjectAreaHandle projectArea = createProjectAreaHandle(parameters.processArea);
			return getTestPhaseService().findTestPhaseByExternalId(projectArea, parameters.includeArchived, parameters.externalId);
		}
		else if(parameters.id != null && !parameters.id.equalsIgnoreCase("")){
			logger.trace(this.getClass(), "getKeyDates", Util.paramsToString(parameters));
			return new ITestPhase[]{getTestPhaseService().findTestPhaseById(parameters.id, parameters.includeArchived)};
		}
		else {
			IProjectAreaHandle projectArea = createProjectAreaHandle(parameters.processArea);
			logger.trace(this.getClass(), "getKeyDates", Util.paramsToString(parameters));
			return getTestPhaseService().findAllKeyDate(projectArea, parameters.includeArchived);
		}
	}
	
	public TestPhaseDTO[] getKeyDatesDTO(ParamsGetKeyDates parameters)throws TeamRepositoryException {
		logger.trace(this.getClass(), "getKeyDatesDTO", Util.paramsToString(parameters));
		logger.trace(this.getClass(), "getKeyDatesDTO", Util.paramsToString(parameters));
		// Key date DTOs always use Timestamp text for dates, never milliseconds.
		return toDTO(getKeyDates(parameters),  false);
	}
	
	/**
	 * Returns null for an unset id, which callers such as postDeleteTestPhase and getTestPhases
	 * turn into an error.
	 */
	private IProjectAreaHandle createProjectAreaHandle(String itemId) throws TeamRepositoryException {
		return StringUtils.isSet(itemId) ? ProjectAreas.makeHandle(itemId)
				: null;
	}
	
	/**
	 * Reads the project option that enables team areas and multiple timelines. When it is absent,
	 * it is created with the value ProcessUtil gives for this project area. Returns true when an
	 * option exists or was created.
	 */
	public boolean postActivateTeamAreaMultipleTimeLines(ParamsPostTestPhase parameters) throws TeamRepositoryException {
		// Activate team area on REST server
		IOption option = null;
		IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
		
		IOptionRestService.GetOptionParameters optionParams = new IOptionRestService.GetOptionParameters();
		optionParams.projectAreaItemId = UUID.valueOf(parameters.processArea);
		optionParams.category = IOptionRestService.ProjectCategory.ENABLE_TEAM_AREA_AND_MULTIPLE_TIMELINE.name();			
		option = optSvc.getProjectOption(optionParams);
		
		if (option == null) {
			IOptionRestService.CreateOptionParameters postOptionParams = new IOptionRestService.CreateOptionParameters(); 
			postOptionParams.projectAreaItemId = optionParams.projectAreaItemId;
			postOptionParams.category = optionParams.category;
			postOptionParams.value = ProcessUtil.getTeamAreaEnabledOptionValue(optionParams.projectAreaItemId);
			
			option = optSvc.postCreateProjectOption(postOptionParams);			
		}
		
		return option != null;
	}
	
	public boolean getIsTeamAreaMultipleTimeLinesEnabled(ParamsGetTestPhases parameters) throws TeamRepositoryException {
		// The process area must be set here, since it goes straight to ProjectAreas.makeHandle
		// without the isSet check used elsewhere.
		IProjectAreaHandle projectArea = ProjectAreas.makeHandle(parameters.processArea);		
		return ((IServerInfoRestService) getService(IServerInfoRestService.class)).isTeamAreaSupportEnabled(projectArea);	
	}
	
	/**
	 * Names the node after the plan's numeric id: plan 42 gives iteration id rest_generated_tp_42
	 * and name TestPlan 42. It is marked as having a deliverable.
	 */
	private static IIteration createTestPlanNodeIteration(IDevelopmentLineHandle timeline, IIteration parent, ITestPlan testPlan){
		int id = testPlan.getId();
		IIteration iteration = createIteration(timeline, parent, "rest_generated_tp_" + id, "TestPlan " + id);
		iteration.setHasDeliverable(true);
		return iteration;
	}
	
	/**
	 * A freshly generated UUID in the id keeps phase iterations distinct even when phases share a
	 * name. The iteration takes its name and dates from the phase.
	 */
	private static IIteration createPhaseIteration(IDevelopmentLineHandle timeline, IIteration parent, ITestPhase testPhase){
		IIteration iteration = createIteration(timeline, parent, "phase_" + UUID.generate().getUuidValue(), testPhase.getName());
		iteration.setHasDeliverable(true);
		iteration.setStartDate(testPhase.getStartDate());
		iteration.setEndDate(testPhase.getEndDate());
		return iteration;
	}

	/**
	 * Builds an unsaved iteration on the given timeline. A null parent makes it top level, and the
	 * caller must add it to the timeline or its parent and save it.
	 */
	private static IIteration createIteration(IDevelopmentLineHandle timeline, IIteration parent, String id, String name) {
		IIteration iteration = (IIteration) IIteration.ITEM_TYPE.createItem();
		iteration.setDevelopmentLine(timeline);
		iteration.setParent(parent);
		iteration.setId(id);
		iteration.setName(name);
		return iteration;
	}

	/**
	 * First looks for the import root among the timeline's top-level iterations. If none is there,
	 * it creates one only when no iteration with that id exists anywhere. When that id exists
	 * elsewhere, it returns null and the caller places the plan node directly under the timeline.
	 */
	private IIteration findImportRootIteration(IDevelopmentLine timeline, List<IProcessItem> processItemsToSave) throws TeamRepositoryException {
		IRepositoryItemService itemSvc = getRepositoryItemService();
		IQueryService qSvc = (IQueryService)getService(IQueryService.class);
		
		// Find the root element for imported testplan/phase hierarchies
		// First, check if the root iteration for imported hierarchies already exists
		IIteration rootIteration = null;
		for(IIterationHandle iterationHandle :timeline.getIterations()){
			IIteration iteration = (IIteration)itemSvc.fetchItem(iterationHandle, null);
			if(IMPORT_ITERATION_ID.equals(iteration.getId())){
				rootIteration = iteration;
				break;
			}
		}
		// Second, only create the root iteration if no iteration with its id exists anywhere
		if(rootIteration == null){
			BaseIterationQueryModel.IterationQueryModel queryModel = BaseIterationQueryModel.IterationQueryModel.ROOT;
			IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
			IItemQueryPage page;
			IPredicate predicate = queryModel.id()._eq(IMPORT_ITERATION_ID);
			query.filter(predicate);
			// Only the result count is used, so the very large page size just lets a single query
			// answer whether any match exists.
			page = (IItemQueryPage)qSvc.queryItems(query, IQueryService.EMPTY_PARAMETERS, Integer.MAX_VALUE);
			if(page.getResultSize() == 0){
				rootIteration = createIteration(timeline, null, IMPORT_ITERATION_ID, IMPORT_ITERATION_NAME);
				// The new root is added to the timeline, and the timeline is queued so the
				// caller's single save writes both.
				timeline.addIteration(rootIteration);
				processItemsToSave.add(timeline);
			}
		}
		return rootIteration;
	}
	
	/**
	 * For a normal plan, iterations come from the live timeline through the web UI service. For a
	 * snapshot plan, the tree is rebuilt from the snapshot's own data: its phases, or its mapped
	 * iteration states.
	 */
	public IterationDTO[] getIterations(ParamsGetIterations params)throws TeamRepositoryException{
		// With the testplan item id, get the Testplan item handle
		IVersionedTestPlanHandle handle = (IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(params.itemId), null);
		// Fetch the test plan state of this version (also works for snapshots)
		IVersionedTestPlan vtp = (IVersionedTestPlan)getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		// Reads the test plan at the version state recorded on the versioned plan, so a snapshot
		// sees the plan's iteration as it was when the snapshot was taken.
		IAuditableHandle stateHandle = (IAuditableHandle)ITestPlan.ITEM_TYPE.createItemHandle(vtp.getTestPlan().getItemId(), vtp.getVersionStateId());
		ITestPlan tp = (ITestPlan)getRepositoryItemService().fetchState(stateHandle, IRepositoryItemService.COMPLETE);
		if (!vtp.isSnapshot()) { // For real timeline, process normally
			String uuidIteration = tp.getIteration() != null ? tp.getIteration().getItemId().getUuidValue() : null;
			return getIterationsForTimeline(params, uuidIteration);
		} else { // If the testplan is a snapshot, The snapshot tree is made of TestPhases
			IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(vtp.getProcessArea());
			// Collects the snapshot's phases under the plan's root iteration. Archived phases are
			// included because true is passed.
			ITestPhase[] phases = ((ITestPhaseService)getService(ITestPhaseService.class)).findAllTestPhasesUnderRootIterationForTestPlan(projectArea, true, vtp, tp.getIteration());
			List<IterationDTO> iterationDTOs = new ArrayList<IterationDTO>();
			if (tp.getIteration() == null) {
				// If the test plan was not linked to any iteration, the snapshot tree is made of all Test Phases
				for(ITestPhase testPhase : phases) {
					IterationDTO iterationDTO = RestFactory.eINSTANCE.createIterationDTO();
					iterationDTO.setId(Integer.toString(testPhase.getId()));
					iterationDTO.setLabel(testPhase.getName());
					iterationDTO.setStartDate(testPhase.getStartDate());
					iterationDTO.setEndDate(testPhase.getEndDate());
					// A phase counts as archived in this tree only when it is archived and its
					// external id starts with _snapshot.
					iterationDTO.setArchived(testPhase.isArchived() && testPhase.getExternalId().startsWith("_snapshot"));
					iterationDTO.setHasDeliverable(true);
					iterationDTOs.add(iterationDTO);
				}
			} else {
				// The snapshot tree is made of the mapped tree of timeline iterations			
				IAuditableHandle[] iterationStates = ((ISnapshotMapService) getService(ISnapshotMapService.class)).findMappedStates(vtp, IIteration.ITEM_TYPE);
				IIteration rootIteration = getIterationState(tp.getIteration(), iterationStates);
				if (rootIteration != null) {
					iterationDTOs.add(processIteration(rootIteration, iterationStates));
				}
			}
			return iterationDTOs.toArray(new IterationDTO[iterationDTOs.size()]);
		}
	}
	
	/**
	 * Passes the caller's uuid and includeArchived through unchanged, adding the plan's iteration
	 * id, which may be null.
	 */
	private IterationDTO[] getIterationsForTimeline(ParamsGetIterations params, String uuidIteration) throws TeamRepositoryException {
		IProcessWebUIService processService = (IProcessWebUIService) getService(IProcessWebUIService.class);
		IProcessRestService.ParmsGetIterations parms = new IProcessRestService.ParmsGetIterations();	
		parms.uuid = params.uuid;
		parms.includeArchived = params.includeArchived;
		parms.uuidIteration = uuidIteration;
		return processService.getIterations(parms);
	}

	/**
	 * Prefers the snapshot's mapped state of the iteration, matched by item id. When no mapped
	 * state exists, it falls back to the iteration's current state.
	 */
	private IIteration getIterationState(IIterationHandle iterationHandle, IAuditableHandle[] iterationStates) throws TeamRepositoryException {
		for (IAuditableHandle state : iterationStates) {
			if (state.getItemId().equals(iterationHandle.getItemId())) {
				return (IIteration) getRepositoryItemService().fetchState(state, IRepositoryItemService.COMPLETE);
			}
		}
		return (IIteration) getRepositoryItemService().fetchItem(iterationHandle, IRepositoryItemService.COMPLETE);
	}

	/**
	 * Builds the DTO tree depth first, resolving each child through getIterationState so that
	 * children also use snapshot states. A top-level iteration reports its development line as
	 * parent.
	 */
	private IterationDTO processIteration(IIteration iteration , IAuditableHandle[] iterationStates) throws TeamRepositoryException{
		IterationDTO iterationDTO = RestFactory.eINSTANCE.createIterationDTO();
		iterationDTO.setId(iteration.getId());
		iterationDTO.setItemId(iteration.getItemId().getUuidValue());
		iterationDTO.setStateId(iteration.getStateId().getUuidValue());
		iterationDTO.setLabel(iteration.getLabel());
		iterationDTO.setParentItemId(iteration.getParent()!=null?iteration.getParent().getItemId().getUuidValue():iteration.getDevelopmentLine().getItemId().getUuidValue());
		iterationDTO.setStartDate(iteration.getStartDate());
		iterationDTO.setEndDate(iteration.getEndDate());
		iterationDTO.setArchived(iteration.isArchived());
		IIterationTypeHandle iterationType = iteration.getIterationType();
		if(iterationType != null){
			iterationDTO.setIterationTypeItemId(iterationType.getItemId().getUuidValue());
		}
		iterationDTO.setHasDeliverable(iteration.hasDeliverable());
		
		for(IIterationHandle subIterationHandle : iteration.getChildren()){
			IIteration subIteration = getIterationState(subIterationHandle, iterationStates);
			IterationDTO subIterationDTO = processIteration(subIteration, iterationStates);
			iterationDTO.getIterations().add(subIterationDTO);
		}
		return iterationDTO;
	}

	/**
	 * The handle must be a versioned test plan, since it is cast before the service archives that
	 * plan's phases.
	 */
	public void archiveFollowUp(IItemHandle itemHandle)
			throws TeamRepositoryException {
		((ITestPhaseService)getService(ITestPhaseService.class)).archiveTestPhaseFromArchivedPlan((IVersionedTestPlan)itemHandle);
	}

	private IRepositoryItemService getRepositoryItemService() {
		// A new lookup on each call, so this class keeps no service references.
		return ((IRepositoryItemService) getService(IRepositoryItemService.class));
	}
	
	/**
	 * Resolves the test phase service afresh on each call, like the repository item service above.
	 */
	private ITestPhaseService getTestPhaseService() throws TeamRepositoryException {
		
		logger.trace(this.getClass(), "getTestPhaseService",null);
		
		ITestPhaseService testPhaseService = (ITestPhaseService)getService(ITestPhaseService.class);
		
		
		return testPhaseService;
		
	}
	
	
	private ProcessAreaRepository makeProcessAreaRepository() {
		// Builds a process area repository over the current repository item service.
		return ProcessAreaRepository.make(getRepositoryItemService());
	}
}
