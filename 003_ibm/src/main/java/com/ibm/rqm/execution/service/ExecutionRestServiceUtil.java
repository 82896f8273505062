/*
 * Static helpers for the execution REST services. They turn step and element results into points,
 * step counts and a rolled-up result state, read execution preferences from a project option's
 * JSON, and handle machine reservations and adapter searches. A result gets its points from
 * fillPointsByState, which gives all points to one state, or from fillPointsAndCountsByStep, which
 * spreads them by step outcome; rollupState picks the result state from the same steps, and
 * rollupStatePointsAndEndTimeForSuiteResult then sums a suite result group from its elements.
 * getBuiltinVariables gathers names and ids from records, test environment and build into variable
 * values, which replaceDatapoolAndVariables and updateVariablesInResult move into descriptions and
 * onto results. Reservation handles live either in a single field or in a list, and the iterators
 * and setters here read and rewrite both forms, while every static field is final, so the methods
 * work only on their arguments and the services passed in.
 */
package com.ibm.rqm.execution.service;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.catalog.common.ISavedConfigurationRestService;
import com.ibm.rational.test.lm.catalog.configuration.Attribute;
import com.ibm.rational.test.lm.catalog.configuration.Configuration;
import com.ibm.rational.test.lm.catalog.configuration.ConfigurationPart;
import com.ibm.rational.test.lm.common.IReservationRestService;
import com.ibm.rational.test.lm.common.IReservationRestService.ReservationGapParameter;
import com.ibm.rational.test.lm.common.IReservationRestService.ReservationsInWindowParameter;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.Family;
import com.ibm.rational.test.lm.common.model.FamilyHandle;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.model.OperatingSystem;
import com.ibm.rational.test.lm.common.model.Reservation;
import com.ibm.rational.test.lm.common.model.ReservationHandle;
import com.ibm.rational.test.lm.common.model.ResourceCollection;
import com.ibm.rational.test.lm.common.rest.dto.PerResourceReservationsDTO;
import com.ibm.rational.test.lm.common.rest.dto.ReservationSummaryDTO;
import com.ibm.rational.test.lm.common.rest.dto.RtlmContributorDTO;
import com.ibm.rational.test.lm.common.rest.dto.UuidArrayDTO;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rational.test.lm.service.ConfigUtils;
import com.ibm.rational.test.lm.service.ICatalogUpdateService;
import com.ibm.rational.test.lm.service.IReservationService;
import com.ibm.rational.test.lm.service.IScrudService;
import com.ibm.rational.test.lm.service.VerticalFamily;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.datapool.common.web.rest.dto.CellDTO;
import com.ibm.rqm.datapool.common.web.rest.dto.RecordDTO;
import com.ibm.rqm.execution.common.ICloneableExecutionItem;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResult;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IVariableName;
import com.ibm.rqm.execution.common.IVariableNameHandle;
import com.ibm.rqm.execution.common.model.ExecutionRequest;
import com.ibm.rqm.execution.common.model.KeywordStepType;
import com.ibm.rqm.execution.common.model.TestExecutionSuiteElement;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService.ParamsSearchBestAdapters;
import com.ibm.rqm.execution.common.web.rest.dto.AdapterHealth;
import com.ibm.rqm.execution.service.internal.rest.ExecutionTaskRestService.EnvironmentSearchTypeEnum;
import com.ibm.rqm.execution.service.internal.rest.Messages;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.ITestSuiteStep;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.integration.jaxb.JaxbUtils;
import com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.service.util.LogUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * The class holds only constants, two private iterator classes and static methods. Every service a
 * method needs, such as the repository item service, the option service or the reservation
 * service, is passed in as a parameter.
 */
@SuppressWarnings("restriction")
public class ExecutionRestServiceUtil
{
	/**
	 * Kinds of id that can be parsed from a stale data exception message.
	 */
	private enum ItemIdType
	{
		/**
		 * getResult builds its regular expression from these constant names through name(), so the
		 * spelling and case of itemId and stateId must match the labels in the stale data message
		 * exactly.
		 */
		itemId, stateId, ; //$NON-NLS-1$
	}

	/**
	 * Fragment of a REST path that getInlineAttachments accepts as a second marker of an
	 * attachment link, used when a src value does not contain "/attachment/" before its closing
	 * quote.
	 */
	private static final String ATTACHMENT_REST_SERVICE = "com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService/"; //$NON-NLS-1$

	/**
	 * Category under which the execution preferences are stored as one JSON option per project
	 * area. Every preference reader in this class queries this category and then looks up its own
	 * key in the JSON value.
	 */
	public static final String CATEGORY_EXECUTION_PREFERENCE = "EXECUTION_SYSTEM_CONSTRAINTS"; //$NON-NLS-1$
	/**
	 * Key in the execution preference JSON that isReservedByArtifactEnabled reads; a missing key
	 * there means false.
	 */
	public static final String DO_RESERVE_BY_ARTIFACT_PREF = "doReserveByArtifactCheck"; //$NON-NLS-1$
	/**
	 * The constants from here to TESTSUITE_TOTAL_TESTCASES are the keys of the map built by
	 * getBuiltinVariables, and all of them are also listed in BUILTINVARIABLES.
	 */
	public static final String SCRIPT_NAME_VARNAME = "RQM_TESTSCRIPT_NAME"; //$NON-NLS-1$
	public static final String SCRIPT_ID_VARNAME = "RQM_TESTSCRIPT_WEBID"; //$NON-NLS-1$
	public static final String TESTCASE_NAME_VARNAME = "RQM_TESTCASE_NAME"; //$NON-NLS-1$
	public static final String TESTCASE_ID_VARNAME = "RQM_TESTCASE_WEBID"; //$NON-NLS-1$
	public static final String TESTSUITE_NAME_VARNAME = "RQM_TESTSUITE_NAME"; //$NON-NLS-1$
	public static final String TESTSUITE_ID_VARNAME = "RQM_TESTSUITE_WEBID"; //$NON-NLS-1$
	public static final String TESTPLAN_NAME_VARNAME = "RQM_TESTPLAN_NAME"; //$NON-NLS-1$
	public static final String TESTPLAN_ID_VARNAME = "RQM_TESTPLAN_WEBID"; //$NON-NLS-1$
	public static final String MILESTONE_NAME_VARNAME = "RQM_TESTPHASE_NAME"; //$NON-NLS-1$
	public static final String MILESTONE_ID_VARNAME = "RQM_TESTPHASE_WEBID"; //$NON-NLS-1$
	public static final String TCER_NAME_VARNAME = "RQM_TESTCASE_EXECUTIONRECORD_NAME"; //$NON-NLS-1$
	public static final String TCER_ID_VARNAME = "RQM_TESTCASE_EXECUTIONRECORD_WEBID"; //$NON-NLS-1$
	public static final String TSER_NAME_VARNAME = "RQM_SUITEEXECUTIONRECORD_NAME"; //$NON-NLS-1$
	public static final String TSER_ID_VARNAME = "RQM_SUITEEXECUTIONRECORD_WEBID"; //$NON-NLS-1$
	public static final String PROJAREA_NAME_VARNAME = "RQM_PROJECT_NAME"; //$NON-NLS-1$
	public static final String PROJAREA_ALIAS_VARNAME = "RQM_PROJECT_ALIAS"; //$NON-NLS-1$
	public static final String BUILDREC_NAME_VARNAME = "RQM_BUILDRECORD_NAME"; //$NON-NLS-1$
	public static final String BUILDREC_ID_VARNAME = "RQM_BUILDRECORD_WEBID"; //$NON-NLS-1$
	public static final String BUILDDEF_NAME_VARNAME = "RQM_BUILDDEFINITION_NAME"; //$NON-NLS-1$
	public static final String BUILDDEF_ID_VARNAME = "RQM_BUILDDEFINITION_WEBID"; //$NON-NLS-1$
	public static final String TESTENV_NAME_VARNAME = "RQM_CONFIGURATION_NAME"; //$NON-NLS-1$
	public static final String TESTENV_CPU_VARNAME = "RQM_CONFIGURATION_CPU"; //$NON-NLS-1$
	public static final String TESTENV_BROWSER_VARNAME = "RQM_CONFIGURATION_BROWSER"; //$NON-NLS-1$
	public static final String TESTENV_ADAPTER_VARNAME = "RQM_CONFIGURATION_ADAPTER"; //$NON-NLS-1$
	public static final String TESTENV_DB_VARNAME = "RQM_CONFIGURATION_DATABASE"; //$NON-NLS-1$
	public static final String TESTENV_APPSERVER_VARNAME = "RQM_CONFIGURATION_APPLICATIONSERVER"; //$NON-NLS-1$
	public static final String TESTENV_MGMTAGENT_VARNAME = "RQM_CONFIGURATION_MANAGEMENTAGENT"; //$NON-NLS-1$
	public static final String TESTENV_OS_VARNAME = "RQM_CONFIGURATION_OS"; //$NON-NLS-1$
	public static final String CREATEDBY_USER_ID_VARNAME = "RQM_CREATEDBY_USER_WEBID"; //$NON-NLS-1$
	public static final String CREATEDBY_USER_NAME_VARNAME = "RQM_CREATEDBY_USER_NAME"; //$NON-NLS-1$
	public static final String TESTCASE_RESULT_NAME_VARNAME = "RQM_TESTCASE_RESULT_NAME"; //$NON-NLS-1$
	public static final String TESTCASE_RESULT_ID_VARNAME = "RQM_TESTCASE_RESULT_WEBID"; //$NON-NLS-1$
	public static final String TESTSUITE_RESULT_NAME_VARNAME = "RQM_TESTSUITE_RESULT_NAME"; //$NON-NLS-1$
	public static final String TESTSUITE_RESULT_ID_VARNAME = "RQM_TESTSUITE_RESULT_WEBID"; //$NON-NLS-1$
	/**
	 * The lab resource keys are filled from the machine argument before any other check, so they
	 * are set even when no execution record is given.
	 */
	public static final String LABRESOURCE_WEBID = "RQM_LABRESOURCE_WEBID"; //$NON-NLS-1$
	public static final String LABRESOURCE_NAME = "RQM_LABRESOURCE_NAME"; //$NON-NLS-1$
	public static final String CONFIGURATION_ITEMID = "RQM_CONFIGURATION_ITEMID"; //$NON-NLS-1$
	public static final String TEST_ENVIRONMENT_NAME = "RQM_TEST_ENVIRONMENT_NAME"; //$NON-NLS-1$
	/**
	 * This key and TESTSUITE_TOTAL_TESTCASES are only added when a suite execution record is given
	 * and the matching int argument is greater than zero.
	 */
	public static final String TESTSUITE_EXECUTION_ORDER = "RQM_TESTSUITE_EXECUTION_ORDER"; //$NON-NLS-1$
	public static final String TESTSUITE_TOTAL_TESTCASES = "RQM_TESTSUITE_TOTAL_TESTCASES"; //$NON-NLS-1$


	/**
	 * Walks the reservation handles of an execution request whichever way they are stored. The
	 * constructor decides once whether the single reservation field or the reservation list is in
	 * use, and hasNext and next then read from that source by position.
	 */
	private static class ExecutionRequestReservationIterator implements Iterator<ReservationHandle>
	{
		/**
		 * Kept as the concrete model class because getReservations is read through it. An
		 * IExecutionRequest of another class makes the constructor throw ClassCastException.
		 */
		private final ExecutionRequest request;
		/**
		 * Fixed by the constructor. NO_RESERVATIONS makes hasNext return false at once, so an
		 * empty request yields nothing.
		 */
		private ReservationStorage storage;
		/**
		 * Number of handles handed out so far. In single-field mode it goes from 0 to 1; in list
		 * mode it is the index of the next entry to return.
		 */
		private int iter;

		ExecutionRequestReservationIterator(IExecutionRequest irequest)
		{
			request = (ExecutionRequest) irequest;
			storage = ReservationStorage.NO_RESERVATIONS;
			// A non-null single reservation selects single-field mode; the list is checked next,
			// so both states are seen before iteration starts.
			if (request.getReservation() != null){
				storage = ReservationStorage.USES_RESERVATION;
			}
			// Having both the field and a non-empty list set is rejected here, so the conflict
			// surfaces when the iterator is created and not partway through iterating.
			if (request.getReservations().size() > 0){
				if (storage == ReservationStorage.USES_RESERVATION){
					throw new IllegalStateException("ExecutionRequest has both Reservation and Reservations set: "+request.getItemId().getUuidValue()); //$NON-NLS-1$
				}
				storage = ReservationStorage.USES_RESERVATIONS;
			}
		}
		@Override
		public boolean hasNext() {
			// In single-field mode exactly one element exists, returned while iter is still 0.
			if (storage == ReservationStorage.USES_RESERVATION && iter == 0)
				return true;
			// The list size is read again on each call, so entries added to the request's list
			// between calls are visited.
			if (storage == ReservationStorage.USES_RESERVATIONS && iter < request.getReservations().size()) {
				return true;
			}
			return false;
		}

		@Override
		public ReservationHandle next() {
			// Mirrors hasNext so that next succeeds exactly when hasNext would return true.
			if (storage == ReservationStorage.USES_RESERVATION && iter == 0){
				iter++;
				return request.getReservation();
			}
			if (storage == ReservationStorage.USES_RESERVATIONS && iter < request.getReservations().size()) {
				// The post-increment returns the entry at the current index and moves past it in
				// one step.
				return (ReservationHandle) request.getReservations().get(iter++);
			}
			// Reached after the last handle or when the request holds no reservations at all.
			throw new NoSuchElementException("Reading past the end of reservations for ExecutionRequest: "+request.getItemId().getUuidValue()); //$NON-NLS-1$
		}

		@Override
		public void remove() {
			// Removing through this iterator is not supported; callers change reservations with
			// the set and add methods further down.
			throw new UnsupportedOperationException("Immutable Iterator"); //$NON-NLS-1$
		}
	}

	/**
	 * Records which field of a request or suite element holds its reservation handles: neither,
	 * the single reservation field, or the reservation list.
	 */
	private enum ReservationStorage{
		NO_RESERVATIONS, USES_RESERVATION, USES_RESERVATIONS
	}

	/**
	 * Same walk as ExecutionRequestReservationIterator, applied to a suite element's single
	 * reservation field or reservation list.
	 */
	private static class TestExecutionSuiteElementReservationIterator implements
			Iterator<ReservationHandle>
	{
		private final TestExecutionSuiteElement suiteElement;
		private ReservationStorage storage;
		private int iter;

		TestExecutionSuiteElementReservationIterator(ITestExecutionSuiteElement isuiteElement){
			// Requires the concrete TestExecutionSuiteElement model class, for the same reason as
			// the request iterator.
			suiteElement = (TestExecutionSuiteElement) isuiteElement;
			storage = ReservationStorage.NO_RESERVATIONS;
			if (suiteElement.getReservation() != null){
				storage = ReservationStorage.USES_RESERVATION;
			}
			// A suite element with both the single field and a non-empty list set throws
			// IllegalStateException at construction.
			if (suiteElement.getReservations().size() > 0){
				if (storage == ReservationStorage.USES_RESERVATION){
					throw new IllegalStateException("TestExecutionSuiteElement has both Reservation and Reservations set"); //$NON-NLS-1$
				}
				storage = ReservationStorage.USES_RESERVATIONS;
			}
		}
		@Override
		public boolean hasNext() {
			if (storage == ReservationStorage.USES_RESERVATION && iter == 0)
				return true;
			// Size is re-read on each call, as in the request iterator.
			if (storage == ReservationStorage.USES_RESERVATIONS && iter < suiteElement.getReservations().size()) {
				return true;
			}
			return false;
		}

		@Override
		public ReservationHandle next() {
			if (storage == ReservationStorage.USES_RESERVATION && iter == 0){
				iter++;
				return suiteElement.getReservation();
			}
			if (storage == ReservationStorage.USES_RESERVATIONS && iter < suiteElement.getReservations().size()) {
				return (ReservationHandle) suiteElement.getReservations().get(iter++);
			}
			// Thrown after the last handle, or straight away when the element has no reservations.
			throw new NoSuchElementException("Reading past the end of reservations for TestExecutionSuiteElement"); //$NON-NLS-1$
		}

		@Override
		public void remove() {
			// Removing is not supported through this iterator.
			throw new UnsupportedOperationException("Immutable Iterator"); //$NON-NLS-1$
		}
	}

	/**
	 * Gives the whole totalPoints to the one bucket matching the result state and zeroes the other
	 * five buckets. For example, 5 points with FAILED gives failed 5 and attempted 5, while
	 * BLOCKED gives blocked 5 and attempted 0. A null state leaves the result untouched.
	 */
	public static void fillPointsByState(IExecutionResult execResult, int totalPoints, IExecutionResultState resultState){

		if (resultState != null) {


			// The result state is first mapped to a state that steps can hold, because the
			// comparison below uses the default step-level state ids.
			IExecutionResultStateService.DefaultExecutionState state = mapResultStateToStepResult(resultState);

			int pointsBlocked = 0;
			int pointsPassed = 0;
			int pointsFailed = 0;
			int pointsInconclusive = 0;
			int pointsDeferred =0;
			int pointsPermFailed = 0;
			// A mapped state whose id matches none of the six branches, for example in progress or
			// not run, leaves every bucket at zero and attempted at zero.
			if(IExecutionResultStateService.DefaultExecutionState.PASSED.getId().equals(state.getId())){
				pointsPassed = totalPoints;
			}
			else if (IExecutionResultStateService.DefaultExecutionState.FAILED.getId().equals(state.getId())){
				pointsFailed = totalPoints;
			}
			else if (IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId().equals(state.getId())){
				pointsBlocked = totalPoints;
			}
			else if (IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId().equals(state.getId())){
				pointsInconclusive = totalPoints;
			}
			else if (IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId().equals(state.getId())){
				pointsDeferred = totalPoints;
			}
			else if (IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId().equals(state.getId())){
				pointsPermFailed = totalPoints;
			}
			// All six setters run, so values left from an earlier state are overwritten with zero
			// rather than kept.
			execResult.setPointsBlocked(pointsBlocked);
			execResult.setPointsPassed(pointsPassed);
			execResult.setPointsInconclusive(pointsInconclusive);
			execResult.setPointsFailed(pointsFailed);
			execResult.setPointsDeferred(pointsDeferred);
			execResult.setPointsPermFailed(pointsPermFailed);
			// Attempted counts passed, failed, inconclusive and permanently failed points; blocked
			// and deferred points are left out.
			execResult.setPointsAttempted(pointsPassed + pointsFailed + pointsInconclusive +pointsPermFailed);
		}
	}

	/**
	 * Fetches every step result handle of the result in list order and passes the items to
	 * fillPointsAndCountsByStepForExecutionResult. A null or empty step list changes nothing.
	 */
	public static void fillPointsAndCountsByStep(IExecutionResult execResult, int totalPoints, boolean updatePoints, boolean updateCounts, IRepositoryItemService rSvc) throws TeamRepositoryException{
		List<IExecutionElementResultHandle> steps = execResult.getStepResults();
		if (steps != null && steps.size() > 0) {
			List<IExecutionElementResult> elementResults = new ArrayList<IExecutionElementResult>();
			for(int i=0;i<steps.size();i++){
				// Each handle is fetched with a null property profile, so the whole step is loaded
				// before its type, keyword type and result are read.
				IExecutionElementResult executionElementResult = (IExecutionElementResult)rSvc.fetchItem(steps.get(i), null);
				elementResults.add(executionElementResult);
			}
			fillPointsAndCountsByStepForExecutionResult(elementResults,execResult,totalPoints,updatePoints,updateCounts,rSvc);
		}
	}

	/**
	 * Counts the steps per outcome and, when asked, spreads totalPoints across the six outcome
	 * buckets in proportion to the step counts, then stores the step counts. Manual keyword steps
	 * and information steps are left out of both the counts and the total. Steps in any other
	 * state, such as not run, stay in the total without a bucket. A null or empty list, or a list
	 * where every step is excluded, changes nothing.
	 */
	public static void fillPointsAndCountsByStepForExecutionResult(List<IExecutionElementResult> steps, IExecutionResult execResult, int totalPoints, boolean updatePoints, boolean updateCounts, IRepositoryItemService rSvc) throws TeamRepositoryException
	{
		if (steps != null && steps.size() > 0) {
			int stepsBlocked = 0;
			int stepsPassed = 0;
			int stepsFailed = 0;
			int stepsInconclusive = 0;
			int stepsDeferred = 0;
			int stepsPermFailed = 0;
			// Starts from the list size and is lowered for each excluded step, so excluded steps
			// do not dilute the share of points each counted step gets.
			int totalSteps = steps.size();
			for (int i=0; i<steps.size();i++) {
				IExecutionElementResult executionElementResult = steps.get(i);
				String state = executionElementResult.getResult();

				// remove counting Manual Keywords from the step counts
				if(executionElementResult.getKeywordType() == KeywordStepType.MANUALKEYWORD_LITERAL || IManualExecutionScript.INFORMATION_ELEMENT_TYPE.equals(executionElementResult.getStepType()) ){
					// The continue skips the state check, so an excluded step never adds to a
					// bucket even if it carries a result.
					totalSteps = totalSteps-1;
					continue;
				}

				// The state string is compared against the ids of the default states; an unknown
				// or null result only counts towards totalSteps.
				if (IExecutionResultStateService.DefaultExecutionState.PASSED.getId().equals(state)) {
					stepsPassed++;
				} else if (IExecutionResultStateService.DefaultExecutionState.FAILED.getId().equals(state)) {
					stepsFailed++;
				} else if (IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId().equals(state)) {
					stepsInconclusive++;
				} else if (IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId().equals(state)) {
					stepsBlocked++;
				} else if (IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId().equals(state)) {
					stepsDeferred++;
				}	else if (IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId().equals(state)) {
					stepsPermFailed++;
				}
			}
			// Guards the divisions below; when every step was excluded, neither points nor counts
			// are written.
			if(totalSteps>0){


				if(updatePoints){
					// First pass rounds each share to the nearest whole point. With 10 points and
					// 4 counted steps of 1 passed, 1 failed, 1 blocked and 1 inconclusive, every
					// share is 2.5, which rounds to 3 and sums to 12.
					int passedWeight = Math.round((float)(stepsPassed*totalPoints)/totalSteps);
					int failedweight = Math.round((float)(stepsFailed*totalPoints)/totalSteps);
					int blockedWeight = Math.round((float)(stepsBlocked*totalPoints)/totalSteps);
					int inconclusiveWeight = Math.round((float)(stepsInconclusive*totalPoints)/totalSteps);
					int deferredWeight = Math.round((float)(stepsDeferred*totalPoints)/totalSteps);
					int permFailedWeight = Math.round((float)(stepsPermFailed*totalPoints)/totalSteps);
					/**
					 * Use integer division so the remainder part will be truncated
					 */
					if(totalPoints < (passedWeight+failedweight+blockedWeight+inconclusiveWeight+permFailedWeight+deferredWeight)){
						// The rounded sum went above totalPoints, so every share is recomputed
						// with truncating integer division; in the example each becomes 2, summing
						// to 8.
						passedWeight = (stepsPassed*totalPoints)/totalSteps;
						failedweight = (stepsFailed*totalPoints)/totalSteps;
						blockedWeight = (stepsBlocked*totalPoints)/totalSteps;
						inconclusiveWeight = (stepsInconclusive*totalPoints)/totalSteps;
						deferredWeight = (stepsDeferred*totalPoints)/totalSteps;
						permFailedWeight = (stepsPermFailed*totalPoints)/totalSteps;
					}

					/**
					 * Prevent against the weighting edge cases
					 */
					if (totalPoints > (passedWeight + failedweight + blockedWeight + inconclusiveWeight + permFailedWeight + deferredWeight)){
						// The sum is now below totalPoints, so shares are switched back to rounded
						// values one at a time, in the order passed, failed, blocked,
						// inconclusive, deferred and permanently failed, stopping once the sum
						// matches. In the example, passed becomes 3 (sum 9) and then failed
						// becomes 3 (sum 10), so blocked and inconclusive stay at 2.
						passedWeight = Math.round((float)(stepsPassed*totalPoints)/totalSteps);
						int calculatedPoints = passedWeight + failedweight + blockedWeight + inconclusiveWeight + permFailedWeight + deferredWeight;
						if (totalPoints != calculatedPoints){
							failedweight = Math.round((float)(stepsFailed*totalPoints)/totalSteps);
							calculatedPoints = passedWeight + failedweight + blockedWeight + inconclusiveWeight + permFailedWeight + deferredWeight;
						}
						if (totalPoints != calculatedPoints){
							blockedWeight = Math.round((float)(stepsBlocked*totalPoints)/totalSteps);
							calculatedPoints = passedWeight + failedweight + blockedWeight + inconclusiveWeight + permFailedWeight + deferredWeight;
						}
						if (totalPoints != calculatedPoints){
							inconclusiveWeight = Math.round((float)(stepsInconclusive*totalPoints)/totalSteps);
							calculatedPoints = passedWeight + failedweight + blockedWeight + inconclusiveWeight + permFailedWeight + deferredWeight;
						}
						if (totalPoints != calculatedPoints){
							deferredWeight = Math.round((float)(stepsDeferred*totalPoints)/totalSteps);
							calculatedPoints = passedWeight + failedweight + blockedWeight + inconclusiveWeight + permFailedWeight + deferredWeight;
						}
						if (totalPoints != calculatedPoints){
							// Last bucket in the order; the sum is not recomputed after this
							// assignment.
							permFailedWeight = Math.round((float)(stepsPermFailed*totalPoints)/totalSteps);
						}
					}

					/**
					 * If all steps have a final state, give any points lost to rounding to the first non-empty weight
					 */
					if (totalSteps == (stepsPassed + stepsFailed + stepsBlocked + stepsInconclusive + stepsDeferred + stepsPermFailed)){
						if (totalPoints > (passedWeight + failedweight + blockedWeight + inconclusiveWeight + permFailedWeight + deferredWeight)){
							// Example: 10 points over 3 steps of 1 passed, 1 failed and 1 blocked
							// gives 3 each and a sum of 9. Here 1 point is left over, and it goes
							// to failed, giving passed 3, failed 4 and blocked 3.
							int extraPoints = totalPoints - (passedWeight + failedweight + blockedWeight + inconclusiveWeight + permFailedWeight + deferredWeight);
							// Leftovers go to the first non-zero bucket in the order failed,
							// blocked, inconclusive, permanently failed, deferred and passed, so
							// points are added to a failing outcome before a passing one.
							if (failedweight!=0){
								failedweight = failedweight + extraPoints;
							}
							else if (blockedWeight!=0){
								blockedWeight = blockedWeight + extraPoints;
							}
							else if (inconclusiveWeight!=0){
								inconclusiveWeight =  inconclusiveWeight + extraPoints;
							}
							else if (permFailedWeight!=0){
								permFailedWeight =  permFailedWeight + extraPoints;
							}
							else if (deferredWeight!=0){
								deferredWeight =  deferredWeight + extraPoints;
							}
							else if (passedWeight!=0){
								passedWeight = passedWeight+extraPoints;
							}
						}
					}



					execResult.setPointsBlocked(blockedWeight);
					execResult.setPointsPassed(passedWeight);
					execResult.setPointsInconclusive(inconclusiveWeight);
					execResult.setPointsFailed(failedweight);
					execResult.setPointsPermFailed(permFailedWeight);
					execResult.setPointsDeferred(deferredWeight);
					// Attempted again excludes blocked and deferred, matching fillPointsByState;
					// in the 10-point example it is 3 + 4 = 7.
					execResult.setPointsAttempted(passedWeight + failedweight + inconclusiveWeight +permFailedWeight);
				}	

				// Counts are written independently of updatePoints but still only when at least
				// one step was counted. The stored step total is the reduced totalSteps, not the
				// list size.
				if(updateCounts){
					execResult.setScriptStepCount(totalSteps);
					// Attempted steps are the passed, failed, inconclusive and permanently failed
					// ones; blocked, deferred and not-run steps are excluded.
					execResult.setScriptStepCountAttempted(stepsPassed + stepsFailed + stepsInconclusive +stepsPermFailed);
					execResult.setScriptStepCountBlocked(stepsBlocked);
					execResult.setScriptStepCountDeferred(stepsDeferred);
					execResult.setScriptStepCountFailed(stepsFailed);
					execResult.setScriptStepCountInconclusive(stepsInconclusive);
					execResult.setScriptStepCountPassed(stepsPassed);
					execResult.setScriptStepCountPermFailed(stepsPermFailed);
				}
			}
		}
	}

	/**
	 * Loads each step result with only the step type, result and keyword type properties, then
	 * hands the items to rollupStateForExecutionResult.
	 */
	public static IExecutionResultState rollupState(IExecutionResultStateService resultStateSvc, IRepositoryItemService rSvc, List<IExecutionElementResultHandle> steps, IProjectAreaHandle projectArea) throws TeamRepositoryException{
		List<IExecutionElementResult> elementResults = new ArrayList<IExecutionElementResult>();
		for(IExecutionElementResultHandle executionElementResultH : steps){
			// The three-property profile is all the rollup reads, which keeps each fetch small.
			IExecutionElementResult executionElementResult = (IExecutionElementResult)rSvc.fetchItem(executionElementResultH, new String[]{IExecutionElementResult.STEPTYPE_PROPERTY,IExecutionElementResult.RESULT_PROPERTY,IExecutionElementResult.KEYWORDTYPE_PROPERTY});
			elementResults.add(executionElementResult);
		}
		return rollupStateForExecutionResult(resultStateSvc,rSvc, elementResults, projectArea);
	}

	/**
	 * Picks the result state for a set of step results: the worst step severity, mapped to a
	 * result state that is visible in the project area. Manual keyword and information steps are
	 * ignored. Any in-progress or not-run step short-circuits to the mapping of in progress. A
	 * step at MAX_SEVERITY returns at once because nothing can exceed it. A null or empty list
	 * returns null.
	 */
	public static IExecutionResultState rollupStateForExecutionResult(IExecutionResultStateService resultStateSvc, IRepositoryItemService rSvc, List<IExecutionElementResult> steps, IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		int maxSeverity = IExecutionResultStateService.DefaultExecutionState.MAX_SEVERITY;
		int rolledUp = 0;
		if (steps != null && steps.size() > 0) {
			for (IExecutionElementResultHandle executionElementResultH : steps) {

				// Each entry is fetched again by handle with the same three properties before its
				// fields are read.
				IExecutionElementResult executionElementResult = (IExecutionElementResult) rSvc.fetchItem(executionElementResultH, new String[]{IExecutionElementResult.STEPTYPE_PROPERTY,IExecutionElementResult.RESULT_PROPERTY,IExecutionElementResult.KEYWORDTYPE_PROPERTY});
				// Ignore Manual Keyword steps for the result rollup
				if(executionElementResult.getKeywordType() != KeywordStepType.MANUALKEYWORD_LITERAL && !IManualExecutionScript.INFORMATION_ELEMENT_TYPE.equals(executionElementResult.getStepType())){
					// The step's result id is translated to its default state so that its numeric
					// severity can be compared.
					IExecutionResultStateService.DefaultExecutionState state = IExecutionResultStateService.DefaultExecutionState.getStateById(executionElementResult.getResult());
					int severity = state.getSeverity();

					/**
					 * If any of the steps are not run or in progress, set the result to in progress
					 */			
					if (severity == IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getSeverity()
							|| severity == IExecutionResultStateService.DefaultExecutionState.NOTRUN.getSeverity()){
						// One unfinished step makes the whole result in progress, whatever the
						// other steps hold.
						return getStepToResultStateMapping(resultStateSvc,rSvc, IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getSeverity(), projectArea) ;
					}

					if(severity == maxSeverity){
						return getStepToResultStateMapping(resultStateSvc,rSvc, severity, projectArea) ;
					}
					else if (severity > rolledUp){
						rolledUp = severity;
					}
				}
			}
			// When every step was ignored, rolledUp is still 0 and severity 0 is mapped.
			return getStepToResultStateMapping(resultStateSvc,rSvc, rolledUp, projectArea) ;
		}
		return null;
	}

	/**
	 * Turns a step severity into a result state that can be shown. The default state at that
	 * severity is used when its scope is 0 or 2 and the project's copy is visible or has negative
	 * severity. Otherwise it searches worse severities for a result-scoped state that is visible
	 * or negative, then better severities for a visible one, and returns null when none qualifies.
	 */
	private static IExecutionResultState getStepToResultStateMapping(IExecutionResultStateService resultStateSvc, IRepositoryItemService rSvc, int stepSeverity, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IExecutionResultStateService.DefaultExecutionState stepState = IExecutionResultStateService.DefaultExecutionState.getStateBySeverity(stepSeverity);
		// scopes 0 and 2 are usable as result states
		if (	stepState.getScope() == 0 ||
				stepState.getScope() == 2)
		{
			// The default state only supplies the id; visibility is taken from the project area's
			// own state item, fetched complete.
			IExecutionResultState resultState = getExecutionState(resultStateSvc,rSvc, stepState, projectArea);
			if (resultState.isVisible() || resultState.getSeverity() < 0 ){
				return resultState;
			}
		}

		// The upward search starts one step worse than the requested severity and stops at
		// MAX_SEVERITY or at the first severity that has no default state.
		int targetSeverity = stepSeverity+1;
		IExecutionResultStateService.DefaultExecutionState targetState = IExecutionResultStateService.DefaultExecutionState.getStateBySeverity(targetSeverity) ;
		while( targetState != null
				&& targetSeverity <= IExecutionResultStateService.DefaultExecutionState.MAX_SEVERITY)
		{
			int scope = targetState.getScope();
			// Scope 1 states are step-only and are passed over, but the loop still moves on to the
			// next severity.
			boolean isResultState =(scope == 2 || scope == 0);

			//If not result scoped (eg: step/manual), skip it
			if (isResultState){
				IExecutionResultState resultState = getExecutionState(resultStateSvc, rSvc, targetState, projectArea);
				//Make sure the rolled up result state is visible in the configuration
				if (resultState.isVisible() || resultState.getSeverity() < 0 ){
					return resultState;
				}
			}
			//Find a worse state that may return a visible severity
			targetSeverity = targetSeverity+1;
			targetState = IExecutionResultStateService.DefaultExecutionState.getStateBySeverity(targetSeverity) ;
		}
		//Otherwise step down the set of visible severities
		targetSeverity = stepSeverity-1;
		while(targetSeverity >= IExecutionResultStateService.DefaultExecutionState.MIN_SEVERITY)
		{
			// The post-decrement fetches the current severity and lowers targetSeverity for the
			// next round in one step.
			targetState = IExecutionResultStateService.DefaultExecutionState.getStateBySeverity(targetSeverity--) ;
			
			int scope = targetState.getScope();
			boolean isResultState =(scope == 2 || scope == 0);


			if (isResultState){//If not result scoped (eg: step/manual), skip it
				IExecutionResultState resultState = getExecutionState(resultStateSvc,rSvc, targetState, projectArea);
				//Make sure the rolled up result state is visible in the configuration
				if (resultState.isVisible() ){
					return resultState;
				}
			}
		}
		//If no state found return null
		return null;
	}

	/**
	 * Maps a result state to the nearest state usable for steps (scope 1 or 2), searching worse severities first.
	 */
	public static IExecutionResultStateService.DefaultExecutionState mapResultStateToStepResult(IExecutionResultState resultState) {
		// A result state whose scope is 1 or 2 can already be held by a step, so the default state
		// with the same severity is returned directly.
		int resultSeverity = resultState.getSeverity();
		if (resultState.getScope() == 2 || resultState.getScope() == 1) {
			return IExecutionResultStateService.DefaultExecutionState.getStateBySeverity(resultSeverity);
		}

		// Otherwise the nearest worse step-capable state is looked for first, up to MAX_SEVERITY.
		int targetSeverity = resultSeverity+1;
		IExecutionResultStateService.DefaultExecutionState targetState = IExecutionResultStateService.DefaultExecutionState.getStateBySeverity(targetSeverity) ;
		while( targetState != null
				&& targetSeverity <= IExecutionResultStateService.DefaultExecutionState.MAX_SEVERITY)
		{
			if (targetState.getScope() == 2 || targetState.getScope() == 1) {
				return targetState;
			}
			targetSeverity = targetSeverity+1;
			targetState = IExecutionResultStateService.DefaultExecutionState.getStateBySeverity(targetSeverity) ;
		}
		//Otherwise step down the severities
		targetSeverity = resultSeverity-1;
		while(targetSeverity >= IExecutionResultStateService.DefaultExecutionState.MIN_SEVERITY)
		{
			targetState = IExecutionResultStateService.DefaultExecutionState.getStateBySeverity(targetSeverity--) ;
			if (targetState.getScope() == 2 || targetState.getScope() == 1) {
				return targetState;
			}
		}
		// If neither search finds a scope 1 or 2 state, the last state looked at is returned as it
		// is.
		return targetState;
	}

	public static IExecutionResultStateHandle getExecutionStateHandle(IExecutionResultStateService resultStateSvc, IExecutionResultStateService.DefaultExecutionState state, IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		// Resolves a default state to the handle of the project area's own state item with the
		// same id.
		return resultStateSvc.findStateById(state.getId(), projectArea);
	}

	public static IExecutionResultState getExecutionState(IExecutionResultStateService resultStateSvc, IRepositoryItemService rSvc, IExecutionResultStateService.DefaultExecutionState state, IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		IExecutionResultStateHandle handle = getExecutionStateHandle(resultStateSvc, state, projectArea);
		// The state item is fetched complete, so visibility, scope and severity are all available
		// to the rollup code.
		return (IExecutionResultState)rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
	}


	public static ITestcaseExecutionRecord setEWICurrentResult(IRepositoryItemService rSvc, ITestcaseExecutionRecord ewi,IExecutionResultHandle handle) throws TeamRepositoryException {
		// Saves only when the record's current result is missing or points to a different item, so
		// repeated calls with the same handle do not write. A null record is returned as null.
		if (ewi!=null && ((ewi.getCurrentResult(rSvc)==null) || (!ewi.getCurrentResult(rSvc).sameItemId(handle)))) {
			// The record is fetched again and turned into a working copy before the change, so the
			// save starts from the stored copy and not from the passed-in instance.
			ewi = (ITestcaseExecutionRecord)rSvc.fetchItem(ewi, null);
			ewi = (ITestcaseExecutionRecord)ewi.getWorkingCopy();
			ewi.setCurrentResult(handle);
			// The saved copy is returned in place of the argument, and callers should go on with
			// it.
			ewi = (ITestcaseExecutionRecord)TransactionUtils.saveItem(rSvc, ewi);
		}
		return ewi;
	}

	public static ITestcaseExecutionRecord fetchEWI(IRepositoryItemService rSvc, String ewiItemId, String ewiStateId) throws TeamRepositoryException {
		// A null item id returns null. With a state id, that specific historical state is fetched;
		// otherwise the current item is fetched. Both ways return an editable working copy.
		if(ewiItemId!=null){
			ITestcaseExecutionRecord ewi = null;
			if(RestUtils.isParameterSet(ewiStateId)){
				ewi = (ITestcaseExecutionRecord) rSvc.fetchState((ITestcaseExecutionRecordHandle)getItemHandle(ITestcaseExecutionRecord.ITEM_TYPE,ewiItemId,ewiStateId), null).getWorkingCopy();
			} else {
				ewi = (ITestcaseExecutionRecord) rSvc.fetchItem(getItemHandle(ITestcaseExecutionRecord.ITEM_TYPE,ewiItemId), null).getWorkingCopy();
			}
			return ewi;
		}
		return null;
	}
	
	public static IItemHandle getItemHandle(IItemType itemType, String uuidValue, String stateUUID) {

		// A null or empty item id gives null instead of a handle. The state id is optional, and a
		// null one creates a handle to the current item.
		if (uuidValue != null && uuidValue.length() != 0) {
			UUID itemId = UUID.valueOf(uuidValue);
			UUID stateId = null;
			if (stateUUID != null)
				stateId = UUID.valueOf(stateUUID);
			return itemType.createItemHandle(itemId, stateId);
		} 
		return null;
	}
	
	public static IItemHandle getItemHandle(IItemType itemType, String uuidValue) {

		// Shortcut for a handle to the current state of the item.
		return getItemHandle(itemType, uuidValue, null);
	}
	
	public static IItemHandle getStateHandle(IItemType itemType, String itemId, String stateId) {

		// Unlike getItemHandle, this needs both ids to be non-empty and returns null when either
		// is missing, so the result always names one specific state.
		if (itemId != null && itemId.length() != 0) {
			if (stateId != null &&  stateId.length() != 0) {
				UUID _itemId = UUID.valueOf(itemId);
				UUID _stateId = UUID.valueOf(stateId);
				return itemType.createItemHandle(_itemId, _stateId);
			}
		}
		return null;
	}
	
	public static IItemHandle findIn(IItemHandle[] handles, IItemHandle handle) {
		// Matches on item id only, so a handle to another state of the same item counts as found.
		// The first match in array order is returned, or null when there is none.
		for (int i = 0; i < handles.length; i++) {
			if (handle.getItemId().equals(handles[i].getItemId()))
				return handles[i];
		}
		return null;
	}
	
	

	public static final String getConfigurationName(IRepositoryItemService rSvc, AssetConfigurationHandle configH) throws TeamRepositoryException {
		if (configH != null) {
			AssetConfiguration configItem = null;
			try{
				// Only the name property is fetched.
				configItem = (AssetConfiguration) rSvc.fetchItem(configH, new String[]{LmPackage.eINSTANCE.getAssetConfiguration_Name().getName()});
			} catch (ItemNotFoundException e) { }// if configuration is deleted
			if(configItem!=null)
				return configItem.getName();
		}
		return null;
	}


	public static final String getTestCaseName(IRepositoryItemService rSvc,IVersionedTestCaseHandle vTestCaseH) throws TeamRepositoryException {
		if (vTestCaseH != null) {
			// The versioned test case only holds a reference, so the name takes two fetches: the
			// versioned item for its test case handle, then the test case for its name.
			IVersionedTestCase vTestCase = (IVersionedTestCase) rSvc.fetchItem(vTestCaseH,new String[]{IVersionedTestCase.TEST_CASE_PROPERTY});
			ITestCase testCase = (ITestCase) rSvc.fetchItem(vTestCase.getTestCase(), new String[]{ITestCase.NAME_PROPERTY});
			return testCase.getName();
		}
		return null;
	}
	
	/**
	 * If a cloned execution item with a phase state id, then fetches that state of the phase; otherwise fetches the current phase.
	 */
	public static final ITestPhase getTestPhaseStateIfNecessary(ICloneableExecutionItem cloneable, IRepositoryItemService rSvc) throws TeamRepositoryException {
		// A null phase handle returns null. A record cloned for a snapshot that stores a phase
		// state id gets that exact historical phase state; any other record gets the current
		// phase.
		ITestPhase phase = null;
		ITestPhaseHandle  phaseHdl = cloneable.getPhase();
		if (phaseHdl != null) {
			//we have a phase
			UUID stateId = cloneable.getPhaseStateId();
			if (cloneable.isClonedForSnapshot() && stateId != null) {
				//we are cloned, and have a phase state id, lets fetch that state
				ITestPhaseHandle stateHandle = (ITestPhaseHandle) ITestPhase.ITEM_TYPE.createItemHandle(phaseHdl.getItemId(), stateId);
				phase = (ITestPhase) rSvc.fetchState(stateHandle, IRepositoryItemService.COMPLETE);				
			} else {
				//otherwise use the handle
				phase = (ITestPhase) rSvc.fetchItem(phaseHdl, IRepositoryItemService.COMPLETE);
			}
		}
		return phase;
	}

	/**
	 * Sets the current phase and state reference on the execution record
	 */
	public static final void setPhaseStateReference(ICloneableExecutionItem record, IRepositoryItemService rSvc) throws TeamRepositoryException {
		ITestPhaseHandle  phaseHdl = record.getPhase();
		if (phaseHdl != null) {
			// The phase is fetched complete and stored back on the record, then its current state
			// id is resolved and recorded. getTestPhaseStateIfNecessary later uses that state id
			// for cloned records. A record without a phase is left unchanged.
			ITestPhase phase = (ITestPhase) rSvc.fetchItem(phaseHdl, IRepositoryItemService.COMPLETE);
			record.setPhase(phase);
			
			//now set the state reference
			UUID currentState = CommonUtils.resolveStateId(phase, rSvc);
			record.setPhaseStateId(currentState);
		}
	}

	/**
	 * Rolls up the maximum state and cumulative points and step counts from the Test Suite Execution Record Items.
	 */
	public static void rollupStatePointsAndEndTimeForSuiteResult(IRepositoryItemService rSvc, IExecutionResultStateService resultStateSvc, IExecutionResultGroup erg,  
			boolean updatePoints)
	throws TeamRepositoryException {
		// Same rollup with updateState set to true, so the group's state is recomputed as well.
		rollupStatePointsAndEndTimeForSuiteResult(rSvc, resultStateSvc, erg, updatePoints, true);
	}	
	
	/**
	 * Sums the task results of a suite result group's elements into the group's points and step
	 * counts, takes the latest element end time and the most severe element state, and writes them
	 * to the group. An element without a task result is treated as not run. The loop stops early
	 * once the end time and the state are settled and points are not wanted. The group is changed
	 * in memory only; nothing here saves it.
	 */
	public static void rollupStatePointsAndEndTimeForSuiteResult(IRepositoryItemService rSvc, IExecutionResultStateService resultStateSvc, IExecutionResultGroup erg,  
			boolean updatePoints, boolean updateState)
	throws TeamRepositoryException {
		
		IExecutionResultState mostSevere = null;
		
		/**
		 * Work out the local weight of the step in the test suite by computing the total weight of all its components then 
		 * seeing what the ratio of the erg weight to the components weight is. any results are then scaled by this ratio.
		 */
		
		/**
		 *	holds the sum of the total points blocked for local erg component points
		 */
		int totlaResultPointsBlocked = 0;
		/**
		 *	holds the sum of the total points passed for local erg component points
		 */
		int totalResultPointsPassed = 0;
		/**
		 *	holds the sum of the total points failed for local erg component points
		 */
		int totalResultPointsFailed = 0;
		/**
		 *	holds the sum of the total points inconclusive for local erg component points
		 */
		int totalResulPointsInconclusive = 0;
		/**
		 *	holds the sum of the total points permanently failed for local erg component points
		 */
		int totalResulPointsPermFailed = 0;

		/**
		 *	holds the sum of the total points deferred for local erg component points
		 */
		int totalResulPointsDeferred = 0;

		/**
		 *	holds the sum of the total points attempted for local erg component points
		 */
		int totalPointsAttempted = 0;
		/**
		 *	holds the sum of the total weight for the local erg components
		 */
		int totalResultWeight = 0;
		
		/**
		 * Step counts
		 */
		int stepsBlocked = 0;
		int stepsPassed = 0;
		int stepsFailed = 0;
		int stepsInconclusive = 0;
		int stepsDeferred = 0;
		int stepsPermFailed = 0;
		int stepsAttempted = 0;
		int stepsTotal = 0;
		
		// Elements are visited in list order, which matters because the cancellation flag and the
		// early break depend on what came before.
		List<ITestExecutionSuiteElement> elements = erg.getElements();

		int totalElements = elements.size();
		
		boolean endTimeDone = false;
		long endTime = 0;
		// Setting stateDone to true when updateState is false means the state branch never runs
		// and the group's state is left as it was.
		boolean stateDone = !updateState;
		boolean isCanceled = false;
		
		if (totalElements > 0) {
			
			// Fetching only these properties avoids loading each task result in full; every field
			// read below is in this list.
			String[] profile = {IExecutionTaskResult.END_TIME_PROPERTY,
					IExecutionTaskResult.POINTS_PASSED_PROPERTY,
					IExecutionTaskResult.POINTS_FAILED_PROPERTY,
					IExecutionTaskResult.POINTS_INCONCLUSIVE_PROPERTY,
					IExecutionTaskResult.POINTS_BLOCKED_PROPERTY,
					IExecutionTaskResult.POINTS_ATTEMPTED_PROPERTY,
					IExecutionTaskResult.POINTS_PERM_FAILED_PROPERTY,
					IExecutionTaskResult.POINTS_DEFERRED_PROPERTY,
					IExecutionTaskResult.WEIGHT_PROPERTY, 
					IExecutionResult.STATE_PROPERTY,
					IExecutionTaskResult.STEPS_PASSED_PROPERTY,
					IExecutionTaskResult.STEPS_FAILED_PROPERTY,
					IExecutionTaskResult.STEPS_INCONCLUSIVE_PROPERTY,
					IExecutionTaskResult.STEPS_BLOCKED_PROPERTY,
					IExecutionTaskResult.STEPS_ATTEMPTED_PROPERTY,
					IExecutionTaskResult.STEPS_PERM_FAILED_PROPERTY,
					IExecutionTaskResult.STEPS_DEFERRED_PROPERTY,
					IExecutionTaskResult.TOTAL_STEPS_PROPERTY};


			for (ITestExecutionSuiteElement element : elements) {

				/**
				 * For performance we break out if we have all we need, of course some elements may not have
				 * executed so need to retrieve data
				 */
				if(endTimeDone && stateDone && !updatePoints)
					break;
				/**
				 * Check request if cancelled
				 */
				
				IExecutionRequestHandle reqH = (IExecutionRequestHandle) element.getRequest();
				// The cancellation flag stays set for the remaining elements once any visited
				// element's request is cancelled, which later keeps a not-run element from
				// clearing the end time.
				if (reqH != null && rSvc.itemExists(reqH)) {
					IExecutionRequest request = (IExecutionRequest)rSvc.fetchItem(reqH, null).getWorkingCopy();
					// A request with a null state is treated as not cancelled; otherwise its state
					// is compared with the cancelled state id without regard to case.
					boolean isCancelledRequest = (request.getState() == null)?false:request.getState().equalsIgnoreCase("com.ibm.rqm.executionframework.common.requeststate.cancelled"); //$NON-NLS-1$
					if(isCancelledRequest)			
						isCanceled = true;		
				}
				
				IExecutionTaskResultHandle taskResultHandle = element.getTaskResult();

				if (taskResultHandle != null) {
					//Use a profile here to get end time and points to avoid having to resolve the handle and deserialize all the elements
					IExecutionTaskResult taskResult = (IExecutionTaskResult)rSvc.fetchItem(taskResultHandle, profile);
					
					if (!endTimeDone) {
						// Update end time
						long resultEndTime = taskResult.getEndTime();

						// An end time of 0 marks a task that has not finished, so the group's end
						// time is forced to 0 and further end times are ignored; the group's
						// stored end time is then left alone at the end.
						if (resultEndTime == 0){
							endTime = 0;
							endTimeDone = true;
						}
						else if (resultEndTime > endTime) {
							endTime = taskResult.getEndTime();
						}
					}
					
					// Only IExecutionResult task results add points, step counts and state; other
					// task result types only affect the end time.
					if (taskResult instanceof IExecutionResult) {
						IExecutionResult result = (IExecutionResult)taskResult;
						if (updatePoints) {

							// update points
							totalResultPointsPassed += result.getPointsPassed();
							totalResultPointsFailed += result.getPointsFailed();
							totlaResultPointsBlocked += result.getPointsBlocked();
							totalResulPointsInconclusive += result.getPointsInconclusive();
							totalResulPointsPermFailed += result.getPointsPermFailed();
							totalResulPointsDeferred += result.getPointsDeferred();
							totalPointsAttempted += result.getPointsAttempted();
							// The element's own weight is summed too, so the point totals can be
							// scaled to the group's weight after the loop.
							totalResultWeight += result.getWeight();

							// now Step data
							stepsTotal += result.getScriptStepCount();
							stepsAttempted += result.getScriptStepCountAttempted();
							stepsBlocked += result.getScriptStepCountBlocked();
							stepsDeferred += result.getScriptStepCountDeferred();
							stepsFailed += result.getScriptStepCountFailed();
							stepsInconclusive += result.getScriptStepCountInconclusive();
							stepsPassed += result.getScriptStepCountPassed();
							stepsPermFailed += result.getScriptStepCountPermFailed();
						}

						// update state
						if (!stateDone) {
							IExecutionResultStateHandle stateHandle = result.getState();
							IExecutionResultState state = (IExecutionResultState)rSvc.fetchItem((IExecutionResultStateHandle)stateHandle, null);

							int severity = state.getSeverity();
							// check if we have a point at which we know to stop checking state
							if (severity < 0) {
								stateDone = true;
								mostSevere = state;

							} else {
								if (mostSevere == null) {
									mostSevere = state;
								} else {
									// On equal severity the earlier element's state is kept.
									if (severity > mostSevere.getSeverity()) {
										mostSevere = state;
									}
								}
							}
						}

					} 
				} else {
					// With halt on failure off, a not-run element clears any state found so far so
					// the group gets no new state, and clears the end time unless a cancelled
					// request was seen earlier in the loop. With halt on failure on, not-run
					// elements leave state and end time as they are.
					if (!erg.isHaltOnFailure()){
						stateDone = true;
						mostSevere = null;
						//If canceled then don't reset the end time
						if (!isCanceled){
							endTime = 0;
							endTimeDone = true;
						}
					}

					if (updatePoints) {
						// A not-run element still adds its execution record's weight, so the
						// group's points are scaled against the weight of every element, run or
						// not.
						IExecutionRecordHandle terH = (IExecutionRecordHandle)element.getExecutionRecord();
						if (terH != null && rSvc.itemExists(terH)) {
							ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)rSvc.fetchItem(terH, ITestcaseExecutionRecord.WEIGHT_PROFILE);
							totalResultWeight += ter.getWeight();//weight only (i.e. don't try to fetch the testcase record).
						}
					}
				}
			}

			// compute weighting
			if (updatePoints) {				

				int ergWeight = erg.getWeight();

				// Example: a group of weight 5 whose elements weigh 4 and 6 (total 10) gives a
				// factor of 0.5. Passed points of 4 and 3 (sum 7) become (int) 3.5 = 3, truncated.
				// When the summed weight is 0 the float division gives infinity or NaN, which the
				// int casts turn into Integer.MAX_VALUE for positive sums and 0 for zero sums.
				float weightRatioFactor = (float)ergWeight / (float)totalResultWeight;

				erg.setPointsBlocked((int) (totlaResultPointsBlocked * weightRatioFactor));
				erg.setPointsPassed((int) (totalResultPointsPassed * weightRatioFactor));
				erg.setPointsInconclusive((int) (totalResulPointsInconclusive * weightRatioFactor));
				erg.setPointsFailed((int) (totalResultPointsFailed * weightRatioFactor));
				erg.setPointsPermFailed((int) (totalResulPointsPermFailed * weightRatioFactor));
				erg.setPointsDeferred((int) (totalResulPointsDeferred * weightRatioFactor));
				erg.setPointsAttempted((int) (totalPointsAttempted * weightRatioFactor));
				
				// Step counts are stored as plain sums and are not scaled by the weight factor.
				erg.setScriptStepCount(stepsTotal);
				erg.setScriptStepCountAttempted(stepsAttempted);
				erg.setScriptStepCountBlocked(stepsBlocked);
				erg.setScriptStepCountDeferred(stepsDeferred);
				erg.setScriptStepCountFailed(stepsFailed);
				erg.setScriptStepCountInconclusive(stepsInconclusive);
				erg.setScriptStepCountPassed(stepsPassed);
				erg.setScriptStepCountPermFailed(stepsPermFailed);
			}
		}
		// A zero end time, from an unfinished or not-run element, leaves the group's existing end
		// time untouched.
		if(endTime > 0)
			erg.setEndTime(endTime);
		if (mostSevere != null) {
			// With no state collected, as after a not-run element with halt on failure off, the
			// group's state is left as it was.
			erg.setState(mostSevere.getId());
		}
	}
	
	/**
	 * Ends in an exception on every path and never returns normally. With an exception passed in,
	 * the item and state ids are read from its message, and if either cannot be parsed the
	 * original exception is rethrown. Otherwise the item's current state is used. That state's
	 * modifier and modification time are fetched to build a message about who changed it and how
	 * long ago. The message is used only when no exception was given; a given exception is wrapped
	 * unchanged.
	 */
	public static TeamRepositoryException decorateStaleDataException(IRepositoryItemService rSvc, IItem item, StaleDataException staleDataException) throws TeamRepositoryException {
		UUID itemId,stateId;
		if(staleDataException!=null){
			itemId = parseItemId(staleDataException.getMessage());
			stateId = parseStateId(staleDataException.getMessage());
			if (itemId == null || stateId == null){
				throw staleDataException;
			}
		} else {
			itemId = item.getItemId();
			stateId = CommonUtils.resolveStateId(item, rSvc);
		} 		 
	
		// The handle names the specific state that was found, so fetchState reads who saved that
		// state and when.
		IItemHandle itemHandle = item.getItemType().createItemHandle(itemId, stateId);			
		// Only the modified-by and modified properties are loaded.
		IAuditable auditable = (IAuditable) rSvc.fetchState((IAuditableHandle)itemHandle, new String[]{IManagedItem.MODIFIED_BY_PROPERTY, IManagedItem.MODIFIED_PROPERTY});	
		IContributor contributor = (IContributor) rSvc.fetchItem(auditable.getModifiedBy(), new String[]{IContributor.NAME_PROPERTY});
		String relativeTime = getRelativeTime(auditable.modified());
		String errMsg = Messages.getClientString("Execution_RestService_Common_4", new Object[]{contributor.getName(), relativeTime});//$NON-NLS-1$
		if(staleDataException==null)
			staleDataException = new StaleDataException(errMsg);
		// The stale data exception becomes the cause of a TeamRepositoryException, which is what
		// callers receive.
		throw new TeamRepositoryException(staleDataException);
	}
	
	/**
	 * Determines from the stale data exception message the state id of the current artifact.
	 * @param message
	 * The message obtained from StaleDataException.getMessage()
	 * @return
	 * A UUID that represents the current artifact's most recent state. null if there was a problem parsing the message to
	 * retrieve the UUID.
	 */
	private static UUID parseStateId (String message)
	{
		return getResult(message, ItemIdType.stateId);
	}

	/**
	 * Determines from the stale data exception message the item id of the current artifact.
	 * @param message
	 * The message obtained from StaleDataException.getMessage()
	 * @return
	 * A UUID that represents the current artifact's item id. null if there was a problem parsing the message to
	 * retrieve the UUID.
	 */
	private static UUID parseItemId (String message)
	{
		return getResult(message, ItemIdType.itemId);
	}

	private static UUID getResult(String message, ItemIdType type)
	{
		// Lazily skips from the word Current to the first "<name>: [UUID <id>], " and captures the
		// id. For example, text containing "Current stateId: [UUID X], " yields X for stateId.
		// With no match, null is returned and decorateStaleDataException rethrows the original
		// exception.
		Pattern p = Pattern.compile("Current.*?" + type.name() + ":\\s\\[UUID\\s(.*?)\\],\\s"); //$NON-NLS-1$ //$NON-NLS-2$
		Matcher m = p.matcher(message);
		if (m.find())
		{		
			String uuid = m.group(1);
			return UUID.valueOf(uuid);
		}
		return null;
	}
	
	private static String getRelativeTime(Date date)
	{
		long modified = date.getTime();
		long current = System.currentTimeMillis();
		
		// Elapsed time is cut to whole minutes, so 150 seconds counts as 2 and 59 seconds as 0.
		long minElapsed = (current - modified) / (60 * 1000);
		// Zero minutes and one minute use their own message keys; any other count is passed into
		// the third message as a parameter.
		if (minElapsed == 0)
			return Messages.getClientString("Execution_RestService_Common_1"); //$NON-NLS-1$
		if (minElapsed == 1)
			return Messages.getClientString("Execution_RestService_Common_2"); //$NON-NLS-1$
		
		return Messages.getClientString("Execution_RestService_Common_3", new Object[]{minElapsed});	 //$NON-NLS-1$
	}
	
	/**
	 * This method validates that the points entered by the users are valid and sets the points on the result
	 * 
	 * @return true if any of the points value is provided
	 * @throws TeamRepositoryException
	 */
	public static boolean validateAndSetPoints(IExecutionTaskResult abstractResult, Integer pointsPassed, Integer pointsFailed,
						Integer pointsAttempted, Integer pointsBlocked, Integer pointsInconclusive, Integer pointsPermfailed, Integer pointsDeferred) throws TeamRepositoryException {		
		// The weight is read before the new values are applied; the setters here do not change it.
		int weight = abstractResult.getWeight();
	
		boolean pointsProvided = false;
		
		if (pointsAttempted != null || pointsPassed != null || pointsFailed != null || pointsInconclusive != null || pointsBlocked != null 
				|| pointsPermfailed != null || pointsDeferred != null) {
			if (pointsPassed != null) {
				// update points
				abstractResult.setPointsPassed(pointsPassed);
			}
			if (pointsFailed != null) {
				abstractResult.setPointsFailed(pointsFailed);
			}
			if (pointsBlocked != null) {
				abstractResult.setPointsBlocked(pointsBlocked);
			}
			if (pointsInconclusive != null) {
				abstractResult.setPointsInconclusive(pointsInconclusive);
			}
			if (pointsAttempted != null) {
				abstractResult.setPointsAttempted(pointsAttempted);
			}
			if (pointsPermfailed != null) {
				abstractResult.setPointsPermFailed(pointsPermfailed);
			}
			if (pointsDeferred != null) {
				abstractResult.setPointsDeferred(pointsDeferred);
			}
			
			// This check reads the stored values, so it also sees points set earlier that were not
			// passed in this call.
			if (abstractResult.getPointsAttempted()==0 && abstractResult.getPointsBlocked()==0 
					&& abstractResult.getPointsDeferred()==0 && abstractResult.getPointsFailed()==0 && abstractResult.getPointsInconclusive()==0
					&& abstractResult.getPointsPassed()==0 && abstractResult.getPointsPermFailed()==0) {
				return false;
			}
			
			int pointsExecuted = abstractResult.getPointsPassed() + abstractResult.getPointsFailed() + 
								abstractResult.getPointsInconclusive() + abstractResult.getPointsPermFailed();
			int pointsUnattempted = abstractResult.getPointsDeferred() + abstractResult.getPointsBlocked();
			
			// Example with weight 10: passed 4 and failed 2 give 6 executed points, which passes
			// this check. Attempted 6 is not below 6, so the second check passes too. Blocked 3
			// plus deferred 2 plus attempted 6 is 11, which is more than 10, so the third check
			// throws.
			if (weight < pointsExecuted) {
				// The message key depends on whether the object is a single execution result or
				// another task result type, such as a result group.
				throw new PropertyConstraintException((abstractResult instanceof IExecutionResult)?Messages.getClientString("ExecutionResultRestService.0", new Object[]{abstractResult.getName()}):Messages.getClientString("Execution_ExecutionResultGroupRestService_3", new Object[]{abstractResult.getName()}));
			} else if (abstractResult.getPointsAttempted() < pointsExecuted) {
				throw new PropertyConstraintException(Messages.getClientString("ExecutionResultRestService.1", new Object[]{abstractResult.getName()}));
			} else if (weight < (pointsUnattempted + abstractResult.getPointsAttempted())) {
				throw new PropertyConstraintException((abstractResult instanceof IExecutionResult)?Messages.getClientString("ExecutionResultRestService.2", new Object[]{abstractResult.getName()}):Messages.getClientString("Execution_ExecutionResultGroupRestService_4", new Object[]{abstractResult.getName()}));				
			}
			pointsProvided = true;	
		}		
		return pointsProvided;
	}
	
	/**
	 * Reads the assignOwner flag from the project's execution preference JSON. False is returned
	 * when the option, its value or the key is missing. A blank or unset project area leaves the
	 * project area id unset in the query.
	 */
	public static boolean getAssignedOwnerPreferences(String projectArea, IOptionRestService optSvc) throws TeamRepositoryException{
		IOptionRestService.GetOptionParameters optParams = new IOptionRestService.GetOptionParameters();		
		optParams.category = CATEGORY_EXECUTION_PREFERENCE;
		if (RestUtils.isParameterSet(projectArea)) {
			optParams.projectAreaItemId = UUID.valueOf(projectArea);
		}
		Boolean assignOwner = Boolean.FALSE;		
		IOption opt = optSvc.getProjectOption(optParams);		
		if(opt!=null){
			String jsonPrefValue = opt.getValue();
			if(jsonPrefValue!=null && jsonPrefValue.length()>0){
				JSONObject prefJSONArray = JSONUtil.toJSONObject(jsonPrefValue);				
				// Boolean.valueOf on the value's text yields true only for "true", ignoring case;
				// any other text gives false.
				assignOwner = prefJSONArray.get("assignOwner") == null?Boolean.FALSE:Boolean.valueOf(prefJSONArray.get("assignOwner").toString());	//$NON-NLS-1$ //$NON-NLS-2$				
			}
		}
		return assignOwner;
	}	
	
	/**
	 * Same lookup as getAssignedOwnerPreferences, for the skipScriptlessExecutionFromSchedule key,
	 * with false as the default.
	 */
	public static boolean skipScriptlessExecutionFromSchedule(String projectArea, IOptionRestService optSvc) throws TeamRepositoryException{
		IOptionRestService.GetOptionParameters optParams = new IOptionRestService.GetOptionParameters();		
		optParams.category = CATEGORY_EXECUTION_PREFERENCE;
		if (RestUtils.isParameterSet(projectArea)) {
			optParams.projectAreaItemId = UUID.valueOf(projectArea);
		}
		Boolean skipScriptlessExecutionFromSchedule = Boolean.FALSE;		
		IOption opt = optSvc.getProjectOption(optParams);		
		if(opt!=null){
			String jsonPrefValue = opt.getValue();
			if(jsonPrefValue!=null && jsonPrefValue.length()>0){
				JSONObject prefJSONArray = JSONUtil.toJSONObject(jsonPrefValue);				
				skipScriptlessExecutionFromSchedule = prefJSONArray.get("skipScriptlessExecutionFromSchedule") == null?Boolean.FALSE:Boolean.valueOf(prefJSONArray.get("skipScriptlessExecutionFromSchedule").toString());	//$NON-NLS-1$ //$NON-NLS-2$				
			}
		}
		return skipScriptlessExecutionFromSchedule;
	}
	
	/**
	 * Result of getAdapterSearchPreference: searchType starts as NO_ENVIRONMENT, and envType is
	 * only filled for CUSTOM_ENVIRONMENT searches; otherwise it stays null.
	 */
	public static class EnvironmentSearchPreference{
		public EnvironmentSearchTypeEnum searchType = EnvironmentSearchTypeEnum.NO_ENVIRONMENT;
		public String[] envType;
	}
	
	/**
	 * Builds the adapter search preference from the searchAdapterBy key of the project's execution
	 * preferences. A missing option, blank value or missing key leaves NO_ENVIRONMENT.
	 */
	public static EnvironmentSearchPreference getAdapterSearchPreference(IOptionRestService optSvc, UUID projectAreaUUID) throws TeamRepositoryException{
		IOptionRestService.GetOptionParameters optParams = new IOptionRestService.GetOptionParameters();
		optParams.projectAreaItemId = projectAreaUUID;
		optParams.category = CATEGORY_EXECUTION_PREFERENCE;

		IOption opt = optSvc.getProjectOption(optParams);		
		EnvironmentSearchPreference searchPref = new EnvironmentSearchPreference();
		
		if(opt!=null){
			String jsonPrefValue = opt.getValue();
			if(jsonPrefValue!=null && jsonPrefValue.length()>0){
				JSONObject prefJSONArray = JSONUtil.toJSONObject(jsonPrefValue);
				Object byEnv = prefJSONArray.get("searchAdapterBy");
				if (byEnv != null) {
					String searchAdapterBy = byEnv.toString();//$NON-NLS-1$				
					// Enum valueOf needs the stored text to match a constant name exactly and
					// throws IllegalArgumentException for anything else.
					searchPref.searchType = EnvironmentSearchTypeEnum.valueOf(searchAdapterBy);				
					if (searchPref.searchType.equals(EnvironmentSearchTypeEnum.CUSTOM_ENVIRONMENT)) {
						JSONObject envTypeArray = (JSONObject) prefJSONArray.get("customSearchSetting");
						List<String> envTypeList = new ArrayList<String>();
						// For custom searches the environment types are the keys of
						// customSearchSetting whose value reads as true; keys set to false are
						// dropped.
						for (Object key : envTypeArray.keySet()) {
							boolean value = Boolean.valueOf(envTypeArray.get(key).toString());//returns true or false
							if (value) {
								envTypeList.add(String.valueOf(key));								
							}
						}
						searchPref.envType = envTypeList.toArray(new String[envTypeList.size()]);
					}				
				} else {
					searchPref.searchType =EnvironmentSearchTypeEnum.NO_ENVIRONMENT;
				}
			}
		}
		return searchPref;
	}
	
	/**
	 * Every key that getBuiltinVariables can place in its map, in a fixed order.
	 */
	public static final String[] BUILTINVARIABLES = { CREATEDBY_USER_NAME_VARNAME,
			CREATEDBY_USER_ID_VARNAME, SCRIPT_NAME_VARNAME, SCRIPT_ID_VARNAME,
			TESTCASE_NAME_VARNAME, TESTCASE_ID_VARNAME,
			TESTSUITE_NAME_VARNAME, TESTSUITE_ID_VARNAME,
			TESTPLAN_NAME_VARNAME, TESTPLAN_ID_VARNAME,
			MILESTONE_NAME_VARNAME, MILESTONE_ID_VARNAME,
			TCER_NAME_VARNAME, TCER_ID_VARNAME, 
			TSER_NAME_VARNAME, TSER_ID_VARNAME,
			PROJAREA_NAME_VARNAME, PROJAREA_ALIAS_VARNAME,
			BUILDREC_NAME_VARNAME, BUILDREC_ID_VARNAME,
			BUILDDEF_NAME_VARNAME, BUILDDEF_ID_VARNAME,
			TESTENV_NAME_VARNAME,
			TESTENV_CPU_VARNAME, TESTENV_BROWSER_VARNAME,
			TESTENV_ADAPTER_VARNAME, TESTENV_DB_VARNAME,
			TESTENV_APPSERVER_VARNAME, TESTENV_MGMTAGENT_VARNAME,
			TESTENV_OS_VARNAME,
			TESTCASE_RESULT_NAME_VARNAME, TESTCASE_RESULT_ID_VARNAME, TESTSUITE_RESULT_NAME_VARNAME,
			TESTSUITE_RESULT_ID_VARNAME, LABRESOURCE_NAME, LABRESOURCE_WEBID,
			CONFIGURATION_ITEMID, TEST_ENVIRONMENT_NAME,
			TESTSUITE_EXECUTION_ORDER, TESTSUITE_TOTAL_TESTCASES};
	
	/**
	 * Attribute names looked up on configuration parts when filling the test environment
	 * variables.
	 */
	private static final String OPERATING_SYSTEM = "operatingsystem";
	private static final String SOFTWARE_INSTALL = "SoftwareInstall";
	private static final String CPU = "cpu";
	
	
	/**
	 * Returns a map that contains all built-in variables, or null if the script does not include built-in variables.
	 * 
	 * @param scriptArg
	 *   May be null. (provides additional new contextual variables if not null)
	 * @throws TeamRepositoryException
	 */
	public static Map<String, IVariableValue> getBuiltinVariables(IRepositoryItemService rSvc, ISavedConfigurationRestService configSvc, 
			ICatalogUpdateService catSvc, IQueryService qSvc, IProjectAliasService aliasSvc, 
			IBuildDefinitionService buildDefSvc,IExecutionScript scriptArg, ITestcaseExecutionRecord tcer, ITestSuiteExecutionRecord tser, 
			IBuildRecordHandle buildRecHndl, IContributorHandle contributorHandle, LabResource machine, String configurationItemId, int executionOrder, int numberOfTestCases) throws TeamRepositoryException {

		// Collects the built-in execution variables. Lab resource values come first; then values
		// from the explicit script, the test case execution record with its test case, plan,
		// phase, project and test environment, the suite execution record, the build record and
		// the configuration item id. Null is returned when the explicit script, or with no script
		// given the record's default script, has built-in variables switched off. Any null source
		// is skipped, so the map can be partial.
		Map<String, IVariableValue> builtInMap = new HashMap<String, IVariableValue>();
		
		if(machine!=null){
			// These entries go in before the opt-out checks, but a later null return discards them
			// with the rest of the map.
			builtInMap.put(LABRESOURCE_WEBID, newVarValue(machine.getInternalId()));
			builtInMap.put(LABRESOURCE_NAME, newVarValue(machine.getName()));
		}

		if (scriptArg != null) {
			// An explicit script that excludes built-in variables stops everything and returns
			// null.
			if (!scriptArg.isIncludeBuiltInVars())
				return null;
			
			//Fetch the contributor to get the user id from its handle.
			IContributor contributor = (IContributor)rSvc.fetchItem(contributorHandle, null);
			
			builtInMap.put(CREATEDBY_USER_NAME_VARNAME, newVarValue(contributor.getName()));
			builtInMap.put(CREATEDBY_USER_ID_VARNAME, newVarValue(contributor.getUserId()));
			builtInMap.put(SCRIPT_NAME_VARNAME, newVarValue(scriptArg.getName()));
			builtInMap.put(SCRIPT_ID_VARNAME, newVarValue(String.valueOf(scriptArg.getId())));
		}

		if (tcer != null) {
			
			IVersionedExecutionScriptHandle scripthandle;
			IVersionedExecutionScript vScript = null;
			
			//If no script was passed in, determine if the default script has built-in vars enabled.
			if (scriptArg == null) {
				// Only without an explicit script is the record's default script looked up, both
				// to honour its built-in variable setting and to fill the script name and id.
				scripthandle = tcer.getVDefaultScript();
				if (scripthandle != null) {
					vScript = (IVersionedExecutionScript) rSvc.fetchItem(scripthandle, new String[] { IVersionedExecutionScript.EXECUTION_SCRIPT_PROPERTY });
					if (vScript != null) {
						// The profile includes the includeBuiltInVars property because the check
						// on the next lines reads it.
						IExecutionScript script = (IExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), new String[] { IExecutionScript.NAME_PROPERTY, IExecutionScript.ID_PROPERTY , "includeBuiltInVars" }); 
						if (script != null) {
							
							if (!script.isIncludeBuiltInVars())
								return null;
							
							builtInMap.put(SCRIPT_NAME_VARNAME, newVarValue(script.getName()));
							builtInMap.put(SCRIPT_ID_VARNAME, newVarValue(String.valueOf(script.getId())));
						}
					}
				}
			}
			
			// The test case name and id need two fetches: the versioned test case, then the test
			// case it points to.
			IVersionedTestCase vtestcase = (IVersionedTestCase) rSvc.fetchItem(tcer.getTestCase(), new String[] { IVersionedTestCase.TEST_CASE_PROPERTY});
			ITestCase testcase = (ITestCase) rSvc.fetchItem(vtestcase.getTestCase(), new String[] { ITestCase.NAME_PROPERTY, ITestCase.ID_PROPERTY});

			builtInMap.put(TESTCASE_NAME_VARNAME, newVarValue(testcase.getName()));
			builtInMap.put(TESTCASE_ID_VARNAME, newVarValue(String.valueOf(testcase.getId())));
			builtInMap.put(TCER_NAME_VARNAME, newVarValue(tcer.getName()));
			builtInMap.put(TCER_ID_VARNAME, newVarValue(String.valueOf(tcer.getId())));

			if (tcer.getTestPlan() != null) {
				IVersionedTestPlan vtp = (IVersionedTestPlan) rSvc.fetchItem(tcer.getTestPlan(),new String[] { IVersionedTestPlan.TEST_PLAN_PROPERTY });
				ITestPlan tp = (ITestPlan) rSvc.fetchItem(vtp.getTestPlan(), new String[] { ITestPlan.NAME_PROPERTY, ITestPlan.ID_PROPERTY});
				builtInMap.put(TESTPLAN_NAME_VARNAME, newVarValue(tp.getName()));
				builtInMap.put(TESTPLAN_ID_VARNAME, newVarValue(String.valueOf(tp.getId())));
			}

			if (tcer.getPhase() != null) {
				// The phase id is loaded through the plain "id" property name together with the
				// name.
				ITestPhase phase = (ITestPhase) rSvc.fetchItem(tcer.getPhase(), new String[] { ITestPhase.NAME_PROPERTY, "id" });
				builtInMap.put(MILESTONE_NAME_VARNAME, newVarValue(phase.getName()));
				builtInMap.put(MILESTONE_ID_VARNAME, newVarValue(String.valueOf(phase.getId())));
			}
			
			IProcessAreaHandle tcerProcessArea = tcer.getProcessArea();
			if (tcerProcessArea != null) {
				// The project area is reached through the record's process area; its name and its
				// alias both become variables.
				IProjectAreaHandle tcerProjectArea = ProcessAreaRepository.make(rSvc).readProjectAreaProperty(tcerProcessArea);
				String name = ProcessAreaRepository.make(rSvc).readNameProperty(tcerProjectArea);
				String projectAlias = aliasSvc.getProjectAreaAlias(tcerProjectArea);
				builtInMap.put(PROJAREA_NAME_VARNAME, newVarValue(name));
				builtInMap.put(PROJAREA_ALIAS_VARNAME, newVarValue(projectAlias));
			}

			if (tcer.getConfiguration() != null) {
				AssetConfiguration testenv = (AssetConfiguration) rSvc.fetchItem(tcer.getConfiguration(), null);

				IProjectAreaHandle projectArea = testenv.getProjectArea();
                VerticalFamily vBrowsers = VerticalFamily.Browsers;
				// Each family is looked up once per call so every software item below can be
				// sorted against them. A family that cannot be resolved never matches in
				// isFamilyRelated.
				Family browsersFamily = catSvc.getTypeById(projectArea, vBrowsers.getTypeId(qSvc, rSvc, projectArea));
                VerticalFamily vDataBase = VerticalFamily.DataBase;
				Family dbFamily = catSvc.getTypeById(projectArea, vDataBase.getTypeId(qSvc, rSvc, projectArea));
                VerticalFamily vTestAdapter = VerticalFamily.TestAdapter;
				Family adapterFamily = catSvc.getTypeById(projectArea, vTestAdapter.getTypeId(qSvc, rSvc, projectArea));
                VerticalFamily vAppServer = VerticalFamily.AppServer;
				Family appServerFamily = catSvc.getTypeById(projectArea, vAppServer.getTypeId(qSvc, rSvc, projectArea));
                VerticalFamily vManagementAgent = VerticalFamily.ManagementAgent;
				Family mgmtAgentFamily = catSvc.getTypeById(projectArea, vManagementAgent.getTypeId(qSvc, rSvc, projectArea));
				
				builtInMap.put(TESTENV_NAME_VARNAME, newVarValue(testenv.getName()));
				// The environment name is stored under two keys, TESTENV_NAME_VARNAME and
				// TEST_ENVIRONMENT_NAME.
				builtInMap.put(TEST_ENVIRONMENT_NAME, newVarValue(testenv.getName()));

				String configData = configSvc.getJsonSerializedConfig(tcer.getConfiguration());
				Configuration conf = ConfigUtils.configFromJSONString(catSvc, qSvc, rSvc, projectArea, configData);
				
				// Only the first configuration part is read, and below only the first operating
				// system value and the first CPU value.
				ConfigurationPart configPart = (ConfigurationPart) (Object) conf.getConfigurationPart(0);
				if (configPart.hasAttribute(OPERATING_SYSTEM)) {
					Attribute os = configPart.getAttribute(OPERATING_SYSTEM);
					if (os.getValueCount() > 0) {
						ConfigurationPart osPart = (ConfigurationPart) os.getValue(0);
						String oSName = osPart.getAssetTypeName();
						if (RestUtils.isParameterSet(oSName)){
							builtInMap.put(TESTENV_OS_VARNAME, newVarValue(oSName));
						}
						if (osPart.hasAttribute(SOFTWARE_INSTALL)) {
							Attribute softwareInstall = osPart.getAttribute(SOFTWARE_INSTALL);
							Object[] items = softwareInstall.getValues();
							// Each software item is sorted by the first family it descends from,
							// in the order browser, database, adapter, application server,
							// management agent. Items matching none are skipped. A later item of
							// the same kind replaces an earlier one in the map.
							for (int i = 0; i < items.length; i++) {
								ConfigurationPart softwareItem = (ConfigurationPart) items[i];
								String swValue = softwareItem.getAssetTypeName();
								if (RestUtils.isParameterSet(swValue)){
									Family itemFamily = catSvc.getTypeById(projectArea, softwareItem.getTypeId());
									Family[] itemFamilyTree = getFamilyTree(rSvc, itemFamily);

									String varName = null;
									if (isFamilyRelated(browsersFamily, itemFamilyTree)) {
										varName = TESTENV_BROWSER_VARNAME;
									} else if (isFamilyRelated(dbFamily, itemFamilyTree)) {
										varName = TESTENV_DB_VARNAME;
									} else if (isFamilyRelated(adapterFamily, itemFamilyTree)) {
										varName = TESTENV_ADAPTER_VARNAME;
									} else if (isFamilyRelated(appServerFamily, itemFamilyTree)) {
										varName = TESTENV_APPSERVER_VARNAME;
									} else if (isFamilyRelated(mgmtAgentFamily, itemFamilyTree)) {
										varName = TESTENV_MGMTAGENT_VARNAME;
									}
									
									if (varName != null){
										builtInMap.put(varName, newVarValue(swValue));
									}
								}
							}
						}
					}
				}
				if (configPart.hasAttribute(CPU)) {
					Attribute cpu = configPart.getAttribute(CPU);
					if (cpu.getValueCount() > 0) {
						ConfigurationPart cpuPart = (ConfigurationPart) cpu.getValue(0);
						String cpuName = cpuPart.getAssetTypeName();
						if (RestUtils.isParameterSet(cpuName)){
							builtInMap.put(TESTENV_CPU_VARNAME, newVarValue(cpuName));
						}
					}
				}
			}
		}

		if (tser != null) {
			IVersionedTestSuite vtestsuite = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), new String[] { IVersionedTestSuite.TEST_SUITE_PROPERTY });
			ITestSuite testsuite = (ITestSuite) rSvc.fetchItem(vtestsuite.getTestSuite(), new String[] { ITestSuite.NAME_PROPERTY, ITestSuite.ID_PROPERTY });

			builtInMap.put(TESTSUITE_NAME_VARNAME, newVarValue(testsuite.getName()));
			builtInMap.put(TESTSUITE_ID_VARNAME, newVarValue(String.valueOf(testsuite.getId())));
			builtInMap.put(TSER_NAME_VARNAME, newVarValue(tser.getName()));
			builtInMap.put(TSER_ID_VARNAME, newVarValue(String.valueOf(tser.getId())));
			// Order and total are only set when positive, so 0 means leave the variable out.
			if(executionOrder>0){
				builtInMap.put(TESTSUITE_EXECUTION_ORDER, newVarValue(executionOrder));
			}
			
			if(numberOfTestCases>0){
				builtInMap.put(TESTSUITE_TOTAL_TESTCASES, newVarValue(numberOfTestCases));	
			}
		}

		if (buildRecHndl != null) {
			IBuildRecord buildRec = (IBuildRecord) rSvc.fetchItem(buildRecHndl, new String[] {IBuildRecord.NAME_PROPERTY, IBuildRecord.ID_PROPERTY, IBuildRecord.PROJECTAREA_PROPERTY});
			
			builtInMap.put(BUILDREC_NAME_VARNAME, newVarValue(buildRec.getName()));
			builtInMap.put(BUILDREC_ID_VARNAME, newVarValue(String.valueOf(buildRec.getId())));
			
			// The build definition is found from the build record's id and project area; with no
			// definition found, only the build record variables are set.
			IBuildDefinition buildDef = buildDefSvc.findBuildDefinitionWithBuildRecordId(buildRec.getId(), false, buildRec.getProjectArea());
			if(buildDef!=null){
				builtInMap.put(BUILDDEF_NAME_VARNAME, newVarValue(buildDef.getName()));
				builtInMap.put(BUILDDEF_ID_VARNAME, newVarValue(String.valueOf(buildDef.getId())));
			}
		}
		// Unlike most values, this one does not depend on any record being present.
		if(configurationItemId!=null){
			builtInMap.put(CONFIGURATION_ITEMID, newVarValue(configurationItemId));
		}

		return builtInMap;
	}

	/**
	 * True when any family in the array has the parent's item id. getFamilyTree puts only
	 * ancestors in the array, not the item's own family, so a match means the item's family sits
	 * below the given one. A null parent gives false.
	 */
	private static boolean isFamilyRelated(Family parent, Family[] childFamilyTree) throws TeamRepositoryException {
		boolean related = false;
		if (parent == null) {
			return false;
		}
		for (Family current : childFamilyTree) {
			if (parent.getItemId().equals(current.getItemId())) {
				related = true;
				break;
			}
		}
		return related;
	}
	
	
	/**
	 * Walks up the parent links from the given family, fetching each parent complete, and returns
	 * the ancestors nearest first. A root family gives an empty array.
	 */
	private static Family[] getFamilyTree(IRepositoryItemService rSvc, Family family) throws TeamRepositoryException {

		ArrayList<Family> tree = new ArrayList<Family>();

		Family currFamily = family;
		while (currFamily != null) {
			FamilyHandle parentHndl = currFamily.getParent();
			if (parentHndl == null) {
				break;
			} else {
				Family parent = (Family) rSvc.fetchItem(parentHndl,	IRepositoryItemService.COMPLETE);
				tree.add(parent);
				currFamily = parent;
			}
		}
		return tree.toArray(new Family[tree.size()]);
	}

	
	/**
	 * Wraps the value's toString text in a new variable value helper, so int arguments such as the
	 * execution order become decimal strings.
	 */
	public static IVariableValue newVarValue(Object value) {
		IVariableValue varValue = (IVariableValue) IVariableValue.HELPER_TYPE.createHelper();
		varValue.setValue(value.toString());
		return varValue;
	}
	
	/*
	 * Searches for adapters matching the given criteria.
	 * Throws AdapterNotFoundException if none are found.
	 */
	public static IToolAdapter[] findBestAvailableAdapters(IRepositoryItemService rSvc, IToolAdapterRegistrationRestService toolRestSvc, IOptionRestService optionSvc, Log log, IProjectAreaHandle projectArea, 
			AssetConfigurationHandle configurationH, String adapterType, IRemoteExecutionScript remoteScript, UUID testcellItemId, int searchLimit, EnvironmentSearchPreference envSearchPref, boolean includeDownAdapters, boolean searchOnlyFreeAdapter, 
			boolean executeOnlyReserved, boolean isTriggeredBySchedule, UUID reservedByArtifactId, boolean isAllowTestQueueAnyMachine, String showReservedMachines, UUID searchForUser) throws TeamRepositoryException{
		
		ParamsSearchBestAdapters searchParams = new ParamsSearchBestAdapters();
		
		searchParams.projectAreaItemId = projectArea.getItemId();
		searchParams.type = adapterType;

		// The environment criteria are only sent when a configuration is given and the preference
		// asks for an environment search; otherwise the search explicitly asks for no environment.
		if(configurationH != null && envSearchPref!=null && envSearchPref.searchType!=null &&  !envSearchPref.searchType.equals(EnvironmentSearchTypeEnum.NO_ENVIRONMENT)){
			searchParams.envSearchType =envSearchPref.searchType.name();
			searchParams.catalogType = envSearchPref.envType;
			searchParams.confItemId = configurationH.getItemId();
		} else {//by default no test environment must be specified
			searchParams.envSearchType = EnvironmentSearchTypeEnum.NO_ENVIRONMENT.name();
		}
		/*
		 * Default to retrieve reserved machine
		 */
		if (isAllowTestQueueAnyMachine){
			// With test queuing on any machine allowed and no explicit choice, the search is
			// limited to MY_RESERVED_MACHINES; without that permission the field is left null.
			if (showReservedMachines == null){
				searchParams.showReservedMachines = "MY_RESERVED_MACHINES";
			}else{
				searchParams.showReservedMachines = showReservedMachines;
			}			
		}else{
			searchParams.showReservedMachines = null;
		}
		if (searchForUser != null){
			searchParams.searchForUser = searchForUser;	
		}		
		if(reservedByArtifactId != null){
			searchParams.reservedByArtifactId = reservedByArtifactId.getUuidValue();
		}
		searchParams.resWindowMin = 60;
		searchParams.testCellItemId = testcellItemId;
		searchParams.resultLimit = searchLimit;
		searchParams.heartBeatAgeInSecond = null;
		searchParams.searchOnlyFreeAdapter = searchOnlyFreeAdapter;
		searchParams.executeOnlyReserved = executeOnlyReserved;
		searchParams.isTriggeredBySchedule =isTriggeredBySchedule;
		if(remoteScript!=null){
			// A favourite machine on the script is passed to the search. When the project does not
			// allow falling back to other adapters, the heartbeat age is set to -1, the same value
			// the down-adapter round uses.
			LabResourceHandle favMachine = remoteScript.getFavoriteMachine();
			if(favMachine!=null){
				searchParams.favoriteMachine = favMachine.getItemId();				
				if(!getSearchOtherAdapterPreference(optionSvc,projectArea.getItemId())){
					searchParams.heartBeatAgeInSecond = -1;
				}				
			}
		}
		
		IToolAdapter[] adapters = toolRestSvc.getSearchAdaptersForExecution(searchParams);
		
		//If adapters were not returned based on search criteria  and that they supplied a test cell then verify they do not want
		//to search across all adapters.
		boolean searchWithinTestcell = true;
		// The test cell is dropped only for a retry after an empty first result, and only when the
		// cell preference says not to stay inside the cell.
		if(testcellItemId != null && (adapters == null || adapters.length == 0)){
			searchWithinTestcell = getAdapterSearchWithinTestCellPreference(optionSvc,projectArea.getItemId());
			if(!searchWithinTestcell){
				searchParams.testCellItemId = null;
				adapters = toolRestSvc.getSearchAdaptersForExecution(searchParams);
			}
		}
		//If still unable to find any adapters but down adapters may be included then search for down adapters.
		if(includeDownAdapters && (adapters == null || adapters.length == 0)){
			searchParams.heartBeatAgeInSecond = -1;
			adapters = toolRestSvc.getSearchAdaptersForExecution(searchParams);
		}
		
		// No adapters found so return an error message.		
		if(adapters == null || adapters.length == 0){		
			boolean noEnvironmentSearch = EnvironmentSearchTypeEnum.NO_ENVIRONMENT.name().equals(searchParams.envSearchType);
			String message = null;
			// A missing script or configuration becomes an empty string in the message, so the
			// message templates always get their arguments.
			String scriptName = remoteScript != null?remoteScript.getName():"";
			String confName = null;
			if(!noEnvironmentSearch && configurationH != null ){					
				AssetConfiguration configuration = (AssetConfiguration)rSvc.fetchItem(configurationH, null);
				confName = configuration.getName();
			} else {
				confName = "";
			}
			// The test cell wording is used only when the search really stayed inside the cell;
			// after the cell was dropped, the general wording applies.
			if(testcellItemId != null && searchWithinTestcell){
				ResourceCollection cell = (ResourceCollection)rSvc.fetchItem(ModeledItemTypes.COLLECTION_ITEM_TYPE.createItemHandle(testcellItemId, null), null);				
				if(noEnvironmentSearch){
					message = Messages.getClientString("AdapterNotFound.WithinTestcell", new Object[]{adapterType, cell.getName(),scriptName});
				} else {
					message = Messages.getClientString("AdapterNotFound.WithinTestcellCustomSearch", new Object[]{adapterType, cell.getName(),confName, scriptName});
				}
			} else {
				if(noEnvironmentSearch){
					message = Messages.getClientString("AdapterNotFound.NotAvailable", new Object[]{adapterType, scriptName});
				} else {
					message = Messages.getClientString("AdapterNotFound.CustomSearch", new Object[]{adapterType, confName, scriptName});
				}
			}
			if(log!=null)
				log.warn(message);			
			throw new AdapterNotFoundException(message);
		} 
		return adapters;
	}
	
	/**
	 * Reads the serachAdapterWithinCell key, spelled as stored in the JSON. True, meaning stay
	 * inside the cell, is returned when the option or key is missing.
	 */
	private static boolean getAdapterSearchWithinTestCellPreference(IOptionRestService optSvc, UUID projectAreaUUID) throws TeamRepositoryException{
		boolean searchWithinCell =true;
		IOptionRestService.GetOptionParameters optParams = new IOptionRestService.GetOptionParameters();
		optParams.projectAreaItemId = projectAreaUUID;
		optParams.category = CATEGORY_EXECUTION_PREFERENCE;
		IOption opt = optSvc.getProjectOption(optParams);		
		if(opt!=null){
			String jsonPrefValue = opt.getValue();
			if(jsonPrefValue!=null && jsonPrefValue.length()>0){
				JSONObject prefJSONArray = JSONUtil.toJSONObject(jsonPrefValue);
				Object serachAdapterWithinCell = prefJSONArray.get("serachAdapterWithinCell");
				if ( serachAdapterWithinCell!= null) {
					searchWithinCell = Boolean.valueOf(serachAdapterWithinCell.toString());//$NON-NLS-1$
				}
			}			
		}
		return searchWithinCell;

	}
	/**
	 * Reads serachAdapterIfAssignedAdapterNotFound; true, meaning other adapters may be searched,
	 * is the default when the option or key is missing.
	 */
	public static boolean getSearchOtherAdapterPreference(IOptionRestService optSvc, UUID projectAreaUUID) throws TeamRepositoryException{

		boolean searchOtherAdapter =true;
		IOptionRestService.GetOptionParameters optParams = new IOptionRestService.GetOptionParameters();
		optParams.projectAreaItemId = projectAreaUUID;
		optParams.category = CATEGORY_EXECUTION_PREFERENCE;
		IOption opt = optSvc.getProjectOption(optParams);		
		if(opt!=null){
			String jsonPrefValue = opt.getValue();


			if(jsonPrefValue!=null && jsonPrefValue.length()>0){
				JSONObject prefJSONArray = JSONUtil.toJSONObject(jsonPrefValue);
				Object serachAdapterWithinCell = prefJSONArray.get("serachAdapterIfAssignedAdapterNotFound"); //$NON-NLS-1$
				if ( serachAdapterWithinCell!= null) {
					searchOtherAdapter = Boolean.valueOf(serachAdapterWithinCell.toString());//returns True or False //$NON-NLS-1$
				}
			}			
		}
		return searchOtherAdapter;

	}
	/**
	 * Returns the distinct references at the other end of links of the given types. With byTarget
	 * true the items are link targets and link sources are returned; otherwise the items are
	 * sources and targets are returned. Queries are sent in chunks, and the output order follows
	 * link order across chunks, with duplicates dropped.
	 */
	public static List<IReference> getLinkedDefects(boolean byTarget, String[] linkTypeIds, IItemHandle[] targetItems, ILinkService linkService,
			ILinkServiceLibrary linkServiceLibrary) throws TeamRepositoryException		
	{
		IReference[] references = new IReference[targetItems.length];
		for (int i=0; i < targetItems.length; i++) {
			references[i] = linkServiceLibrary.referenceFactory().createReferenceToItem(targetItems[i]);
		}

		List<IReference> workItemRefs = new ArrayList<IReference>();
		// Query the links in chunks of references
		for (int cursor=0; cursor < references.length; ) {
			// Chunks hold at most 7400 references; for 10000 items the queries cover 7400 and then
			// 2600 references.
			int toIndex = Math.min(cursor + 7400, references.length);
			int chunkSize = toIndex - cursor;
			IReference[] chunkReferences = new IReference[chunkSize];
			System.arraycopy(references, cursor, chunkReferences, 0, chunkSize);

			ILinkQueryPage linkPage;
			//If byTarget is true, we want all links to which targetItems are targets
			if (byTarget) {
				linkPage = linkServiceLibrary.findLinksByTarget(linkTypeIds, chunkReferences);
			} else {
				linkPage = linkServiceLibrary.findLinksBySource(linkTypeIds, chunkReferences);
			}
			// Every page from the first one onwards is gathered into one collection.
			ILinkCollection linkCollection = linkPage.getAllLinksFromHereOn();

			for (ILink link: linkCollection) {
				//	if byTarget is true, we want the source of the link otherwise we want the target
				IReference wiRef = byTarget ? link.getSourceRef() : link.getTargetRef();
				// Duplicates are found by a linear scan of the references already collected, so
				// the same defect linked from several items appears once.
				if (!isReferenceContained(workItemRefs, wiRef)) {
					workItemRefs.add(wiRef);
				}	
			}
			//increment cursor for next chunk
			cursor = toIndex;
		}

		return workItemRefs;
	}

	/**
	 * URI references are equal when their URIs are equal; item references are equal when their
	 * resolved handles share an item id. A URI reference never equals an item reference. The
	 * asserts only run when assertions are enabled.
	 */
	private static boolean isReferenceContained(List<IReference> references, IReference referenceToCheck) throws TeamRepositoryException
	{
		assert referenceToCheck != null;
		assert references != null;

		boolean found = false;
		for (IReference wiRef: references) {
			assert wiRef != null;
			if (wiRef.isURIReference() && referenceToCheck.isURIReference()) {
				IURIReference wiRef1 = (IURIReference)wiRef;
				IURIReference wiRef2 = (IURIReference) referenceToCheck;
				if (wiRef1.getURI() != null && wiRef1.getURI().equals(wiRef2.getURI())) {
					found = true;
					break;
				}
			}
			//For item references compare the item ids of the resolved handles
			else if (wiRef.isItemReference() && referenceToCheck.isItemReference()) {
				IItemHandle wiHnd1 = (IItemHandle) wiRef.resolve();
				IItemHandle wiHnd2 = (IItemHandle) referenceToCheck.resolve();
				if(wiHnd1 != null && wiHnd2 != null)
				{
					if(wiHnd1.getItemId().equals(wiHnd2.getItemId()))
					{
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}
	
	/**
	 * Reserves the machine for the user, for resWindowMin minutes or 30 minutes if not given.
	 * 
	 * @return the ids of the created reservations, empty if the reservation failed
	 * @throws TeamRepositoryException
	 */
	public static UUID[] reserveMachineForUser(IRepositoryItemService rSvc, IReservationRestService reserSvc, LabResourceHandle machineH,
			UUID reservedFor, boolean failIfReservedBySomeoneElse, Integer resWindowMin, Log log, boolean doReserveByArtifactCheck, 
			UUID reservedByArtifactId, boolean ifReservedDontShow) throws TeamRepositoryException {
		ReservationGapParameter reserveParam = new ReservationGapParameter();
		reserveParam.assetUuid = machineH.getItemId();
		reserveParam.failIfReserved = failIfReservedBySomeoneElse;
		reserveParam.doReserveByArtifactCheck = doReserveByArtifactCheck;
		// The artifact id is only sent when the artifact check is on.
		if(doReserveByArtifactCheck){
			reserveParam.reservedByArtifactId = reservedByArtifactId;
		}		

		long currentTimeInMillis = System.currentTimeMillis();
		long reserveDuration = currentTimeInMillis;

		if (resWindowMin != null && resWindowMin.intValue() > 0) {
			reserveDuration += resWindowMin.intValue() * 60 * 1000;
		} else {
			reserveDuration += 30 * 60 * 1000;// 30 min reservation time
		}
		reserveParam.from = new Timestamp(currentTimeInMillis);
		reserveParam.to = new Timestamp(reserveDuration);
		reserveParam.ifReservedDontShow = ifReservedDontShow;
		reserveParam.reservedFor = reservedFor;

		UuidArrayDTO reservationsDTO = null;
		try {
			reservationsDTO = reserSvc
			.postReserveGaps(reserveParam);
		} catch (TeamRepositoryException e) {
			// A TeamRepositoryException from the service is logged and turned into an empty result
			// instead of being thrown, so log must not be null here.
			log.error(e.getMessage());
		}
		if (reservationsDTO == null) {
			return new UUID[0];
		}		
		List<?> reservations = reservationsDTO.getIds();
		return reservations
		.toArray(new UUID[reservations.size()]);
	}	

	/**
	 * Returns the first reservation on the machine within the window that is for the given user
	 * and active now, meaning its start is at or before the current time and its end is after it.
	 * With the artifact check on, a matching reservation held by another artifact returns null
	 * without looking further. A matching reservation with no artifact id is accepted. Null is
	 * returned when nothing matches.
	 */
	public static ReservationSummaryDTO getMachineReservedByUSer(IReservationRestService reservationSvc, UUID machine, Integer resWindowMin, UUID user, boolean doReserveByArtifactCheck, UUID reservedByArtifactId) throws TeamRepositoryException {		
		ReservationsInWindowParameter reserveParam = new ReservationsInWindowParameter();
		reserveParam.window = resWindowMin;
		reserveParam.resourceIds = new UUID[] {machine};

		// Only one resource id is sent, so only the first per-resource entry of the answer is
		// read.
		PerResourceReservationsDTO[] reservationDtos = reservationSvc.postReservationsInWindow(reserveParam);
		if (reservationDtos != null && reservationDtos.length > 0) {
			List<ReservationSummaryDTO> reservations = reservationDtos[0].getReservations();
			long currentTime = System.currentTimeMillis();
			for (ReservationSummaryDTO reservation : reservations) {
				RtlmContributorDTO reservedFor = reservation.getReservedFor();

				if ((reservedFor != null)
						&& user.getUuidValue().equals(reservedFor.getId().getUuidValue())
						&& (reservation.getReserveFrom().getTime() <= currentTime)
						&& (reservation.getReserveTo().getTime() > currentTime)) {
										
					if(doReserveByArtifactCheck){
						if(reservation.getReservedByArtifactId() !=null && (!reservation.getReservedByArtifactId().getUuidValue().equals(reservedByArtifactId.getUuidValue()))){
							return null;
						}
					}					
					return reservation;
				}
			}
		}
		return null;
	}
	
	public static void updateReservationWithArtifactId(ReservationSummaryDTO dto, UUID reservedByArtifactId, IRepositoryItemService rSvc, IReservationService reservationSvc, Log log) throws TeamRepositoryException{		
		// The reservation is fetched by the id in the summary and changed as a working copy. The
		// change is stored through the reservation service, not through the item service.
		ReservationHandle reservationH = (ReservationHandle)ModeledItemTypes.RESERVATION_ITEM_TYPE.createItemHandle(dto.getId(), null);
		Reservation reservation= (Reservation)rSvc.fetchItem(reservationH, null).getWorkingCopy();
		reservation.setReservedByArtifactId(reservedByArtifactId);
		reservationSvc.saveModifiedReservation(reservation);
		LogUtil.info(log, "Reservation with item id : {0} is updated with artifact id : {1}", new Object[] {reservation.getItemId().getUuidValue(), reservedByArtifactId});
	}

	/**
	 * True only when every character is printable ASCII; null gives false and an empty string
	 * gives true.
	 */
	public static boolean isAscii(String str) {
	    if (str == null) {
	        return false;
	    }
	    int sz = str.length();
	    for (int i = 0; i < sz; i++) {
	        if (isAscii(str.charAt(i)) == false) {
	            return false;
	        }
	    }
	    return true;
	}

	public static boolean isAscii(char ch) {
	    // Codes 32 to 126 count; tab, newline and other control characters do not.
	    if (ch >= 32 && ch < 127) {
	        return true;
	    }
	    return false;
	}
	/**
	 * Green up to and including two polling intervals since the last heartbeat, red beyond ten
	 * intervals, yellow in between. With a 30,000 ms interval, 60 s is green, 200 s is yellow, 300
	 * s is still yellow and 301 s is red.
	 */
	public static AdapterHealth getAdapterHealth(long currentTimeMillis, long adapterPollingInterval, long lastAdapterHeartbeat) {
		long timeSinceHeard = (currentTimeMillis - lastAdapterHeartbeat);
		if (timeSinceHeard<=2*adapterPollingInterval) {
			return AdapterHealth.GREEN_LITERAL;
		} else if (timeSinceHeard > 10*adapterPollingInterval) {
			return AdapterHealth.RED_LITERAL;
		}
		return AdapterHealth.YELLOW_LITERAL;
	}

	/**
	 * Parses out the inline attachment elements in the description
	 * 
	 * @param stepContent
	 * steps's description
	 * @return
	 * List of the attachment UUID's
	 */
	public static ArrayList<UUID> getInlineAttachments(IRepositoryItemService rSvc, IAttachmentRestService attachService,
			IQueryService qSvc, String stepContent) {

		ArrayList<UUID> attachments = new ArrayList<UUID>();

		if (stepContent !=null && stepContent.trim().length()>0){
			// the description may be URL encoded, so un escape it and clean it after that
			stepContent = Util.unEscapeCleanCode(CommonUtils.unEscapeURL(stepContent));
			/**
			 * We need to convert any unicode escapes into the equivalent character so the links
			 * can be parsed from the description.
			 */
			stepContent = CommonUtils.unEscapeUnicode(stepContent);
			StringBuffer buffer = new StringBuffer(stepContent);
			final String srcLink = "src=\"";//$NON-NLS-1$
			int startLinkIndex, endLinkIndex;

			startLinkIndex = buffer.indexOf(srcLink);
			if (startLinkIndex == -1) {
				return attachments;
			}

			// The loop ends when no further src=" is found, or earlier with what has been
			// collected when a value has no closing quote.
			while (startLinkIndex > -1) {
				int startAttachmentUrl = startLinkIndex + srcLink.length()/*src="*/;
				// The closing quote is looked for from one character past the start of the value.
				endLinkIndex = buffer.indexOf("\"", startAttachmentUrl+1);	//$NON-NLS-1$
				if (endLinkIndex == -1) {
					return attachments;
				}
				int attachmentIndex = buffer.indexOf("/attachment/", startAttachmentUrl);//$NON-NLS-1$

				// The attachment marker only counts if it lies inside this src value; one found
				// after the closing quote belongs to a later attribute.
				if (attachmentIndex == -1 || attachmentIndex > endLinkIndex) {
					attachmentIndex = buffer.indexOf(ATTACHMENT_REST_SERVICE, startAttachmentUrl);
					if (attachmentIndex == -1 || attachmentIndex > endLinkIndex) {
						// A src that is not an attachment is skipped by searching for the next
						// src=" after the current one.
						startLinkIndex = buffer.indexOf(srcLink, startLinkIndex + srcLink.length());
						continue;
					}
				}
				String attachmentURL = buffer.substring(startAttachmentUrl, endLinkIndex);
				if (attachmentURL != null){
					IAttachmentHandle attachmentH;
					try {
						// The URL is resolved with the fixed urn prefix; a null handle means no
						// attachment was found and is not added.
						attachmentH = JaxbUtils.getAttachment(qSvc, attachService, attachmentURL, "urn:com.ibm.rqm:"); //$NON-NLS-1$
						if (attachmentH != null){
							attachments.add(attachmentH.getItemId());
						}
					} catch (TeamRepositoryException e) {
						LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_REST_SVC_ERROR4", new Object[]{attachmentURL}); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				// The next search starts after the current value's start, so each src attribute is
				// visited once.
				startLinkIndex = buffer.indexOf(srcLink, startAttachmentUrl);
			}
			return attachments;
		}else {
			return attachments;
		}
	}
	
	/**
	 * Reads the whole content into memory and decodes it with the character encoding stored on the
	 * content. An unsupported encoding is wrapped in a TeamRepositoryException, and null content
	 * returns null.
	 */
	public static String fromIContent(IContentService contentSvc, IContent content) throws TeamRepositoryException {
		if (content != null){
		  ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		  contentSvc.retrieveContent(content, outputStream);
		  try {
			return outputStream.toString(content.getCharacterEncoding());
		} catch (UnsupportedEncodingException u) {
			throw new TeamRepositoryException(u);
		}
	  }
	  return null;
	} 
	
	/**
	 * Same as fromIContent, but the bytes are read through the mapping content service.
	 */
	public static String fromXHtmlIContent(IMappingContentService mappingSvc, IContent content) throws TeamRepositoryException {
		if (content != null){
		  ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		  mappingSvc.retrieveContent(content, outputStream);
		  try {
			return outputStream.toString(content.getCharacterEncoding());
		} catch (UnsupportedEncodingException u) {
			throw new TeamRepositoryException(u);
		}
	  }
	  return null;
	} 
	
	/**
	 * True only when the given script handle is one of the step's test case scripts, matched by
	 * item id, and that script is not archived. A null handle gives false.
	 */
	public static boolean validateSuiteStepScript(IRepositoryItemService rSvc, ITestSuiteStep step, IVersionedExecutionScriptHandle vScriptHandle) throws TeamRepositoryException{
		if(vScriptHandle==null)
			return false;
		IVersionedTestCaseHandle vTestcaseH = step.getVTestCase();
		IVersionedTestCase vTestcase = (IVersionedTestCase)rSvc.fetchItem(vTestcaseH, null);	
		
		for(IVersionedExecutionScriptHandle vScriptH : vTestcase.getVScripts()){
			if(vScriptHandle.sameItemId(vScriptH)){
				IVersionedExecutionScript vTestScript = (IVersionedExecutionScript)rSvc.fetchItem(vScriptH, null);

				if(!vTestScript.isArchived()){
					return true;
				} else {
					return false;
				}
			}
		}	
		return false;
	}
	
	/**
	 * Picks the script to run for a suite step. The step's default script is used when it belongs
	 * to the test case and is not archived; otherwise the first unarchived script of the test
	 * case, in list order, is used. Null is returned when the step has no default script, the test
	 * case has no scripts, or every script is archived.
	 */
	public static IVersionedExecutionScript getValidSuiteStepTestScript(IRepositoryItemService rSvc, ITestSuiteStep step) throws TeamRepositoryException{


		IVersionedTestCaseHandle vTestcaseH = step.getVTestCase();
		IVersionedExecutionScriptHandle defaultScript = step.getVScript();
		
		if(defaultScript==null)
			return null;
		
		IVersionedTestCase vTestcase = (IVersionedTestCase)rSvc.fetchItem(vTestcaseH, null);
		int size = vTestcase.getVScripts().size();
		
		if(size==0)
			return null;
		
		//first try to use the default script
		for(IVersionedExecutionScriptHandle vScriptH : vTestcase.getVScripts()){
			
			if(defaultScript.sameItemId(vScriptH)){
				IVersionedExecutionScript vTestScript = (IVersionedExecutionScript)rSvc.fetchItem(vScriptH, null);
				if(!vTestScript.isArchived()){
					return vTestScript;
				} else {
					// An archived default script ends the first loop, and the fallback loop below
					// then passes over it because it is archived.
					break;
				}
			}
		}
		//Now the default script is not found or not valid, so try to find a valid script
		for(IVersionedExecutionScriptHandle vScriptHandle : vTestcase.getVScripts()){
			IVersionedExecutionScript vTestScript = (IVersionedExecutionScript)rSvc.fetchItem(vScriptHandle, null);
			if(!vTestScript.isArchived()){
				return vTestScript;
			}
		}
		return null;
	}
	
	/**
	 * Prefers the host name recorded on the first operating system of the adapter's machine. Falls
	 * back to the adapter's own host name when there is no machine, no operating system, an empty
	 * host name, or any exception while fetching.
	 */
	public static String getMachineHostNameByAdapter(IRepositoryItemService rSvc,IScrudService scrudSvc, IToolAdapter toolAdapter) throws TeamRepositoryException{
		
		LabResourceHandle  machineH = toolAdapter.getMachine();
		
		if (machineH != null) {
			try {				
				LabResource machine = (LabResource)rSvc.fetchItem(machineH, null);				
				List listOS = machine.getOperatingsystem();
				if (listOS != null && listOS.size() > 0) {
					OperatingSystem os = (OperatingSystem)rSvc.fetchItem((IItemHandle)listOS.get(0), IRepositoryItemService.COMPLETE);
					if (os != null) {
						String host = os.getHostname();
						if (host != null && host.length() > 0) {
							return host;
						}
					}
				}
			}catch(Exception e){
				
			}
		}
		return toolAdapter.getHostName();
	}
	

	
	/**
	 * Builds a lock key by concatenating the item ids of the test case and of whichever plan,
	 * configuration and phase are present, in that order. Absent parts are left out instead of
	 * filled with a placeholder, and no separator is put between ids.
	 */
	public static String getBucketLockStringForTER(IVersionedTestCaseHandle tc, IVersionedTestPlanHandle tp, AssetConfigurationHandle config, ITestPhaseHandle phase){
		StringBuffer bucketLockString = new StringBuffer(tc.getItemId().getUuidValue());
		if (tp!=null)
		bucketLockString.append(tp.getItemId().getUuidValue());
		
		if (config!=null)
			bucketLockString.append(config.getItemId().getUuidValue());
		
		if (phase!=null)
		bucketLockString.append(phase.getItemId().getUuidValue());
		
		return bucketLockString.toString();
	}
	
	/**
	 * Same key layout as getBucketLockStringForTER, with the test suite id in front.
	 */
	public static String getBucketLockStringForTSER(IVersionedTestSuiteHandle ts, IVersionedTestPlanHandle tp, AssetConfigurationHandle config, ITestPhaseHandle phase){
		StringBuffer bucketLockString = new StringBuffer(ts.getItemId().getUuidValue());
		if (tp!=null)
			bucketLockString.append(tp.getItemId().getUuidValue());
		
		if (config!=null)
			bucketLockString.append(config.getItemId().getUuidValue());
		
		if (phase!=null)
			bucketLockString.append(phase.getItemId().getUuidValue());
		
		return bucketLockString.toString();
	}
	
	/**
	 * With a configuration, returns the ids of its channels that are not marked deleted; a deleted
	 * configuration gives no ids. Without a configuration, returns the project area's empty
	 * channels from the channel service. Null is returned in place of an empty array.
	 */
	public static UUID[] getChannelUUIDs(AssetConfigurationHandle confH, IRepositoryItemService rSvc, ISavedChannelRestService cSvc, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		List<UUID> UUIDList = new ArrayList<UUID>();
		if (confH != null) {
			AssetConfiguration config = null;
			try{
				config = (AssetConfiguration) rSvc.fetchItem(confH, null);
			} catch (ItemNotFoundException e) { }// if configuration is deleted
			if (config != null) {
				List<ChannelHandle> handles = config.getChannels();
				for (ChannelHandle handle : handles) {
					// Each channel is fetched in full only to read its deleted flag.
					Channel channel = (Channel) rSvc.fetchItem(handle, null);
					if (!channel.isDeleted()) {
						UUIDList.add(handle.getItemId());
					}
				}									
			}
		} else {
			ChannelHandle[] channels = cSvc.getEmptyChannels(projectArea);
			if (channels != null && channels.length > 0) {
				for (ChannelHandle channel : channels) {					
					UUIDList.add(channel.getItemId());
				}
			}
		}
		if(UUIDList.size()>0){			
			return UUIDList.toArray(new UUID[UUIDList.size()]);
		}
		return null;
	}
	
	/**
	 * Replaces the execution variable and datapool buttons in the description with their values.
	 * 
	 * @return the description with the values substituted
	 * @throws TeamRepositoryException
	 */
	public static String replaceDatapoolAndVariables(String description, Map<String, Integer> datapoolIdAndColumnMap, RecordDTO record, IExecutionTaskResult result, IRepositoryItemService rSvc, IExecutionResultService resultService) throws TeamRepositoryException {

		List<IVariableNameHandle> evs = (result != null)?result.getExecutionVariableNames() :null;
		// Work only starts when a datapool map with a record or at least one execution variable is
		// present.
		if (description == null || 
				((datapoolIdAndColumnMap == null || record == null) && (evs == null || evs.size() == 0))
		)
		return description;

		Map<String, String> variableMap = new HashMap<String, String>();
		// Each variable name maps to the value stored on the result under the variable name's item
		// id.
		if(evs!=null && evs.size()!=0){
			for(IVariableNameHandle ev: evs){
				IVariableName variable = resultService.fetchVariableName(ev);
				String value = result.getMediumStringExtension(ev.getItemId().getUuidValue());
				variableMap.put(variable.getName(),value);
			}
		}

		// The description is unescaped and unicode-unescaped before searching, so the returned
		// text is the decoded form even where nothing gets replaced.
		description = CommonUtils.unescape(description);
		/**
		 * We need to convert any unicode escapes into the equivalent character so the buttons
		 * can be parsed from the description.
		 */
		description = CommonUtils.unEscapeUnicode(description);

		if(description.trim().length() == 0){
			return description;
		}

		String openingButtonTag = "<button"; //$NON-NLS-1$
		String closingButtonTag = "</button>"; //$NON-NLS-1$
		String DATAPOOL_VARIABLE = "name=\"variable\""; //$NON-NLS-1$
		String EXE_VARIABLE = "name=\"ExecVariable\"";//$NON-NLS-1$
		String EXE_VAR_VALUE = "name=\"ExecVariableValue\"";//$NON-NLS-1$

		/**
		 * Let's check to see if the button tag is upper case or lower case.
		 */
		int startIndex = description.indexOf(openingButtonTag);
		// Tag case is decided once from the first button found. In upper-case markup the name
		// attributes are expected without quotes.
		if (startIndex == -1) {
			startIndex = description.indexOf("<BUTTON");//$NON-NLS-1$
			if (startIndex != -1)
			{
				openingButtonTag = "<BUTTON"; //$NON-NLS-1$
				closingButtonTag = "</BUTTON>"; //$NON-NLS-1$
				DATAPOOL_VARIABLE = "name=variable"; //$NON-NLS-1$
				EXE_VARIABLE = "name=ExecVariable";//$NON-NLS-1$
				EXE_VAR_VALUE = "name=ExecVariableValue";//$NON-NLS-1$
			}
		}

		if (startIndex == -1)
			return description;

		int endButtonIndex, attributeIndex, endIndex;

		while (startIndex > -1) {
			// The closing tag is searched from the current button; when it is missing, a
			// self-closing "/>" ends the button.
			endButtonIndex = description.indexOf(closingButtonTag,startIndex);
			endIndex = endButtonIndex + closingButtonTag.length();
			if (endButtonIndex == -1) {
			  //button has no inner html, look for a self closing tag
            	endButtonIndex = description.indexOf("/>",startIndex);
				if (endButtonIndex == -1){//malformed, just return the description as-is
					return description;
				}
				endIndex = endButtonIndex + "/>".length();

            }

			/*
			 * Stage 1 will check for Execution Variable Value
			 * If a replacement was made we set startIndex to the end of the new text
			 * to prevent and infinite loop in repetitive replacement.
			 * Then check each button element
			 */
			if (variableMap != null)
			{
				// The attribute only counts when it appears before this button's closing tag.
				attributeIndex = description.indexOf(EXE_VARIABLE, startIndex);				
				if (attributeIndex != -1 && attributeIndex < endButtonIndex)
				{

					// The variable name is the text between the last '>' before the closing tag
					// and that tag, meaning the button's inner text.
					String exeVariable = description.substring(description.lastIndexOf(">", endButtonIndex) + 1, endButtonIndex);//$NON-NLS-1$

					// the text in between the button html tags may be encoded, so decode it
					exeVariable = Util.unescapeHTML(exeVariable.trim());
					String value =variableMap.get(exeVariable);													

					/*
					 * Reset the start button index to after the variable button as the next 
					 * button if it exists must be the variable value
					 */							

					int evvTest = description.indexOf(EXE_VAR_VALUE, endButtonIndex);
					if(evvTest > -1)
					{
						startIndex = description.indexOf(openingButtonTag, endButtonIndex);
						endButtonIndex = description.indexOf(closingButtonTag, startIndex);
						endIndex = endButtonIndex + closingButtonTag.length();
					}	

					if (value != null) {
						value = "<span style=\"color: rgb(0, 0, 0); background-color: rgb(202, 229, 243);\">"+escapeHtmlText(value)+"</span>";
						description = description.substring(0, startIndex) + value + description.substring(endIndex);
						// The search resumes after the inserted text, so a value that contains
						// button markup is not scanned again.
						startIndex = description.indexOf(openingButtonTag, startIndex + value.length());//find the next opening tag 
					}
					else {
						// An unknown variable leaves the button as it is and moves on past it.
						startIndex = description.indexOf(openingButtonTag, endButtonIndex);//find the opening tag after the closing tag of the input button
					}
					continue;
				}
			}

			/*
			 * Stage 2 Check for Data Pool Value
			 */
			if (record != null && datapoolIdAndColumnMap != null)
			{

				attributeIndex = description.indexOf(DATAPOOL_VARIABLE, startIndex);

				// Unlike the variable check, an attribute sitting exactly at the closing tag
				// position is still accepted here.
				if (attributeIndex != -1 && attributeIndex <= endButtonIndex)
				{

					String datapoolVariable = description.substring(description.lastIndexOf(">", endButtonIndex) + 1, endButtonIndex);//$NON-NLS-1$
					// the text in between the button html tags may be encoded, so decode it
					datapoolVariable = Util.unescapeHTML(datapoolVariable.trim());
					String data = null;
					// The map gives, for a datapool variable name, the index of the cell in the
					// record that holds its value.
					Integer rowIndex = datapoolIdAndColumnMap.get(datapoolVariable);
					if (rowIndex != null) {
						data = "<b>"+escapeHtmlText(String.valueOf(((CellDTO) record.getCells().get(rowIndex.intValue())).getValue()))+"</b>"; //$NON-NLS-1$
						description = description.substring(0, startIndex) + data + description.substring(endIndex);
						//find the next opening tag otherwise the while loop will not be executed again as the opening button will be 
						//behind the starting index
						startIndex = description.indexOf(openingButtonTag,startIndex  + data.length());
					}
					else {
						startIndex = description.indexOf(openingButtonTag,endIndex);
					}

					continue;
				}
			}
			// A button matching neither kind is kept, and the search continues after its end.
			startIndex = description.indexOf(openingButtonTag,endIndex);//look for additional buttons
		}//end of while loop
		return description;
	}

	/**
	 * Escapes the five HTML-special characters &, <, >, " and ' so that substituted values show as
	 * text and not as markup.
	 */
	private static String escapeHtmlText(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break; //$NON-NLS-1$
			case '<': sb.append("&lt;"); break; //$NON-NLS-1$
			case '>': sb.append("&gt;"); break; //$NON-NLS-1$
			case '"': sb.append("&quot;"); break; //$NON-NLS-1$
			case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * @param clearVariables
	 * set true to indicate existing variables are on the result should be deleted before adding any new variables
	 * @param varMap
	 * map of variables to add to the result object
	 * @throws TeamRepositoryException
	 */
	public static void updateVariablesInResult(IExecutionTaskResult result, boolean clearVariables, Map<String, IVariableValue> varMap, IExecutionResultService erSvc, IRepositoryItemService rSvc) throws TeamRepositoryException {

		List<IVariableNameHandle> evNames = result.getExecutionVariableNames();
		if(clearVariables){
			for(IVariableNameHandle varNameH: evNames){
				// Values are removed before the list is cleared, because their keys come from the
				// handles in that list.
				result.unsetMediumStringExtension(varNameH.getItemId().getUuidValue());
			}
			evNames.clear();
		}

		Set<Entry<String, IVariableValue>> srcVariableEntries = varMap.entrySet();
		
		for (Entry<String, IVariableValue> srcEntry : srcVariableEntries) {

			String strVarName = srcEntry.getKey();
			if (!Util.isMediumString(strVarName)) { 
				strVarName = Util.trimToMediumString(strVarName);
			}

			IVariableNameHandle varNameH = null;
			String varValue = srcEntry.getValue().getValue();
			if (!Util.isMediumString(varValue)) { 
				varValue = Util.trimToMediumString(varValue);
			}
			
			// Variable names are shared items looked up by name; a new one is saved straight away
			// so its handle can serve as the extension key.
			IVariableName varName = erSvc.findVariableName(strVarName);
			if(varName==null){
				varName = (IVariableName) IVariableName.ITEM_TYPE.createItem();
				varName.setName(strVarName);
				varName = (IVariableName) TransactionUtils.saveItem(rSvc, varName);
			}
			varNameH = (IVariableNameHandle) varName.getItemHandle();		
							
			// A name already in the result's list is not added a second time, but its value is
			// still overwritten below.
			if(getVariableNameFromList(evNames,strVarName,rSvc,erSvc)==null){//check if it is already in the list
				evNames.add(varNameH);			
			}
			result.setMediumStringExtension(varNameH.getItemId().getUuidValue(),varValue);
		}
	}
	
	/**
	 * Linear search that fetches each name item and returns the handle of the first whose name
	 * equals varName. Null is returned when varName is null or nothing matches.
	 */
	public static IVariableNameHandle getVariableNameFromList(List<IVariableNameHandle>names,String varName, IRepositoryItemService rSvc, IExecutionResultService resultService) throws TeamRepositoryException{
		IVariableNameHandle rtn = null;
		for(IVariableNameHandle nameH: names){
			IVariableName name = resultService.fetchVariableName(nameH);
			String nameStr = name.getName();
			if((nameStr != null) && (varName != null)){
				if(nameStr.equals(varName)){
					rtn = nameH;
					break;
				}
			}			
		}		
		return rtn;
	}
	
	/**
	 * Convert the execution variable names and values held in the result to a JSON Array
	 * @return the JSON string, or null if there are no variables
	 */
	public static String getResultExecutionVariablesAsJSON(IExecutionTaskResult result, IRepositoryItemService rSvc, IExecutionResultService resultService)throws TeamRepositoryException{
		String rtn = null;
		List<IVariableNameHandle> execVarNames = result.getExecutionVariableNames();
		if (execVarNames != null && execVarNames.size() > 0){
			JSONArray jsonArray = new JSONArray();
			for(IVariableNameHandle varNameH:execVarNames){
				IVariableName varName = resultService.fetchVariableName(varNameH);
				String value = result.getMediumStringExtension(varNameH.getItemId().getUuidValue());
				JSONObject jsonVariable = new JSONObject();
				jsonVariable.put("name", varName.getName()); //$NON-NLS-1$
				jsonVariable.put("value", value); //$NON-NLS-1$
				jsonArray.add(jsonVariable);
			}
			rtn = jsonArray.size() > 0?jsonArray.toString():null;
			return rtn;
		}
		return rtn;
	}
	

	/**
	 * Starts from the result's variable map and then adds its execution variables, so an execution
	 * variable replaces a map entry with the same name. The returned map is a new one and can be
	 * empty, but it is never null.
	 */
	public static Map<String, IVariableValue> getExecutionVariablesFromResult(IExecutionTaskResult result, IRepositoryItemService rSvc,IExecutionResultService resultService) throws TeamRepositoryException{
		Map<String, IVariableValue> varMap = new HashMap<String, IVariableValue>();
		if(result.getVariableMap()!=null && result.getVariableMap().size()>0){//add variables already set on the result
			varMap.putAll(result.getVariableMap());
		}
		List<IVariableNameHandle> execVarNames = result.getExecutionVariableNames();
		if(execVarNames != null){
			for(IVariableNameHandle varNameH:execVarNames){
				IVariableName varName = resultService.fetchVariableName(varNameH);
				String value = result.getMediumStringExtension(varNameH.getItemId().getUuidValue());
				IVariableValue varValue = (IVariableValue) IVariableValue.HELPER_TYPE.createHelper();
				varValue.setValue(value);
				varMap.put(varName.getName(),varValue);
			}			
			return varMap;
		}	
		return varMap;
	}
	
	/**
	 * Picks the artifact a reservation is tied to: the execution task when there is one. Otherwise
	 * it is the versioned test case of the test case execution record when no suite record is set,
	 * then the suite result, and last the versioned test suite of the suite execution record.
	 */
	public static UUID getReservedByArtifactId(IExecutionRequest request, IRepositoryItemService rSvc) throws TeamRepositoryException{
		UUID reservedByArtifact = null;
		if (request.getExecutionTask() != null){
			reservedByArtifact = request.getExecutionTask().getItemId();
		}else{
			ITestSuiteExecutionRecordHandle tserH = request.getTser();
			ITestcaseExecutionRecordHandle tcerH = request.getTer();
			IExecutionResultGroupHandle ergH = request.getTserResult();
			if(tserH == null && tcerH != null){
				ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord)rSvc.fetchItem(tcerH, null);
				reservedByArtifact = tcer.getTestCase().getItemId();
			}else if(ergH != null){
				reservedByArtifact = ergH.getItemId();
			}else {
				ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord)rSvc.fetchItem(tserH, null);
				reservedByArtifact = tser.getVSuite().getItemId();
			}
		}
		return reservedByArtifact;
	}
	
	/**
	 * Reads the reserve-by-artifact flag from the preferences of the request's project area; false
	 * when the option, its value or the key is missing.
	 */
	public static boolean isReservedByArtifactEnabled(IExecutionRequest request, IOptionRestService optSvc) throws TeamRepositoryException{
		boolean doReserveByArtifactCheck = false;
		IOptionRestService.GetOptionParameters optParams = new IOptionRestService.GetOptionParameters();		
		optParams.projectAreaItemId = request.getProjectArea().getItemId();
		optParams.category = CATEGORY_EXECUTION_PREFERENCE;
		IOption opt = optSvc.getProjectOption(optParams);
		if(opt!=null){
			String jsonPrefValue = opt.getValue();
			if(jsonPrefValue!=null && jsonPrefValue.length()>0){
				JSONObject prefJSONArray = JSONUtil.toJSONObject(jsonPrefValue);
				Object preference = prefJSONArray.get(DO_RESERVE_BY_ARTIFACT_PREF);
				if(null != preference){
					doReserveByArtifactCheck = Boolean.valueOf(preference.toString());//$NON-NLS-1$
				}
			}
		}
		return doReserveByArtifactCheck;	
	}
	
	/**
	 * Iterator over ALL reservations held by an {@link ExecutionRequest}. If it contains one
	 * reservationHandle, it will be returned.  If it contains zero or more reservationHandles, 
	 * they will be returned.
	 * If both a reservationHandle and reservationHandles are present, an IllegalStateException is thrown.
	 * 
	 * @param request
	 * may not be null.
	 * @return
	 * Iterator<ReservationHandle>.
	 */
	public static Iterator<ReservationHandle> getExecutionRequestReservations(IExecutionRequest request){
		return new ExecutionRequestReservationIterator(request);
	}
	
	/**
	 * Iterator over ALL reservations held by a {@link TestExecutionSuiteElement}. If it contains one
	 * reservationHandle, it will be returned.  If it contains zero or more reservationHandles, 
	 * they will be returned.
	 * If both a reservationHandle and reservationHandles are present, an IllegalStateException is thrown.
	 * 
	 * @param suiteElement
	 * may not be null.
	 */
	public static Iterator<ReservationHandle> getTestExecutionSuiteElementReservations(ITestExecutionSuiteElement suiteElement){
		// As with requests, a suite element with both forms set fails at this call.
		return new TestExecutionSuiteElementReservationIterator(suiteElement);
	}
	
	/**
	 * Removes the "reservation" field if it exists and replaces the
	 * Reservations with the given UUIDs.
	 * 
	 * @param irequest
	 * must not be null.
	 * @param reservationUUIDs
	 */
	public static void setReservationsInExecutionRequest(IExecutionRequest irequest, UUID[] reservationUUIDs){
		ExecutionRequest request = (ExecutionRequest) irequest;
		Set<ReservationHandle> set = new HashSet<ReservationHandle>();
		if (request.getReservation() != null){
			request.unsetReservation();
		}
		
	
		for(UUID uuid: reservationUUIDs){
			ReservationHandle reservationH = (ReservationHandle)ModeledItemTypes.RESERVATION_ITEM_TYPE.createItemHandle(uuid, null);
			set.add(reservationH);
		}
		// The list is cleared only after all handles are built, so a failure while building leaves
		// the old list in place.
		request.getReservations().clear();
		request.getReservations().addAll(set);
	}
	
	/**
	 * Adds the reservation to the end of the Reservations list.
	 * Attemps will be made to:
	 * <ol>
	 * <li> migrate an existing Reservation field into the Reservations list and unset it.
	 * <li> add the new reservation to the end of the list if it is not already there
	 * </ol>
	 * 
	 * @param irequest
	 * may not be null.
	 * @param reservation
	 */
	public static void addReservationsToExecutionRequest(IExecutionRequest irequest, ReservationHandle reservation){
		ExecutionRequest request = (ExecutionRequest) irequest;
		if (request.getReservation() != null){
			request.getReservations().add(request.getReservation());
			request.unsetReservation();
		}
		UUID reservationUUID = reservation.getItemId();
		for(ReservationHandle r: request.getReservations()){
			if (r.getItemId().equals(reservationUUID))
				return;
		}
		request.getReservations().add(reservation);
	}
	
	/**
	 * Removes the "reservation" field if it exists and replaces the
	 * Reservations with the given UUIDs.
	 * 
	 * @param ielement
	 * must not be null.
	 * @param reservationUUIDs
	 */
	public static void setReservationsInTestExecutionSuiteElement(ITestExecutionSuiteElement ielement, UUID[] reservationUUIDs){
		TestExecutionSuiteElement element = (TestExecutionSuiteElement) ielement;
		Set<ReservationHandle> set = new HashSet<ReservationHandle>();
		if (element.getReservation() != null){
			element.unsetReservation();
		}
		
	
		for(UUID uuid: reservationUUIDs){
			ReservationHandle reservationH = (ReservationHandle)ModeledItemTypes.RESERVATION_ITEM_TYPE.createItemHandle(uuid, null);
			set.add(reservationH);
		}
		element.getReservations().clear();
		element.getReservations().addAll(set);
	}
	
	/**
	 * Adds the reservation uuid to the end of the Reservations list.
	 * Attemps will be made to:
	 * <ol>
	 * <li> migrate an existing Reservation field into the Reservations list and unset it.
	 * <li> add the new reservation uuid to the end of the list if it is not already there
	 * </ol>
	 * 
	 * @param ielement
	 * may not be null.
	 * @param reservationUUID
	 */
	public static void addReservationsToTestExecutionSuiteElement(ITestExecutionSuiteElement ielement, UUID reservationUUID){
		TestExecutionSuiteElement element = (TestExecutionSuiteElement) ielement;
		if (element.getReservation() != null){
			element.getReservations().add(element.getReservation());
			element.unsetReservation();
		}
		for(ReservationHandle r: element.getReservations()){
			if (r.getItemId().equals(reservationUUID))
				return;
		}
		ReservationHandle reservationH = (ReservationHandle)ModeledItemTypes.RESERVATION_ITEM_TYPE.createItemHandle(reservationUUID, null);
		element.getReservations().add(reservationH);
	}
	
	/**
	 * Adds the reservation to the end of the Reservations list.
	 * 
	 * @param element
	 * may not be null.
	 * @param reservation
	 */
	public static void addReservationsToTestExecutionSuiteElement(ITestExecutionSuiteElement element, ReservationHandle reservation){
		addReservationsToTestExecutionSuiteElement(element, reservation.getItemId());
	}
}
