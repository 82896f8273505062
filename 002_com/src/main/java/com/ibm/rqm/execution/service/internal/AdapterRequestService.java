/*
 * Stores, finds, updates and deletes execution requests that are routed to tool adapters, each
 * scoped to a project area. activate builds the reusable parameterized item queries and the query
 * field map into static fields, and deactivate clears them, so the finders that use those queries
 * work only between the two calls. Every finder binds its positional arguments in the order the
 * query declared them and collects results across all pages. getExecutionRequestFilterPredicate
 * and createTextPredicate build search predicates whose bound values the caller collects in a
 * parameter list, which must stay in step with the arguments declared. All writes end in
 * save(IExecutionRequest), which numbers new requests before persisting them, and every update
 * first takes a working copy of the fetched item.
 */
package com.ibm.rqm.execution.service.internal;

import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.execution.common.IAdapterResponse;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IMessage;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.model.ExecutionRequest;
import com.ibm.rqm.execution.common.model.query.BaseExecutionRequestQueryModel.ExecutionRequestQueryModel;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.service.ExecutionFrameworkConstants;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.internal.registry.AdapterCapabilityTypeRegistry;
import com.ibm.rqm.planning.common.internal.registry.AdapterRequestStateTypeRegistry;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.service.internal.IIdGeneratorService;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.rest.Messages;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.workitem.common.internal.model.DefaultModel;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Gains the shared artifact helpers such as getAllItemsForPages, the query service and the team
 * service context from TestArtifactCommon, and the request state constants from
 * ExecutionFrameworkConstants.
 */
public class AdapterRequestService extends TestArtifactCommon
	implements IAdapterRequestService, IIdGeneratorService,
	ExecutionFrameworkConstants {

    /**
     * These queries are static, so every instance shares them. They exist only between activate
     * and deactivate, and a finder called outside that window would hand a null query to the query
     * service.
     */
    private static IItemQuery ALL_REQUESTS;
    private static IItemQuery ALL_REQUEST_BY_ID;
    private static IItemQuery ALL_REQUEST_BY_EXTERNALID;
    private static IItemQuery ALL_REQUEST_BY_REQUESTTYPE;
    private static IItemQuery ALL_REQUEST_BY_SELECTEDADAPTER;
    private static IItemQuery ALL_REQUEST_BY_SELECTEDADAPTER_AND_STATE;
    private static IItemQuery ALL_REQUEST_BY_SELECTEDADAPTER_AND_ISTAKEN;
    private static IItemQuery ALL_REQUEST_BY_REQUESTTYPE_AND_SELECTEDADAPTER;

    /**
     * Maps lowercase search field names to query model fields. The category map is created empty
     * in activate, and nothing in this class fills it.
     */
    private static HashMap<String, IField> QUERY_FIELD_MAP;
    private static HashMap<String, IField> CATEGORY_QUERY_FIELD_MAP;

    @Override
    public void activate() {
	super.activate();

	// The queries are built once here and then reused with new bound values on every call, rather
	// than being rebuilt per request.
	ALL_REQUESTS = createAllRequestsQuery();
	ALL_REQUEST_BY_ID = createRequestByIdQuery();
	ALL_REQUEST_BY_EXTERNALID = createRequestByExternalIdQuery();
	ALL_REQUEST_BY_REQUESTTYPE = createRequestByRequestTypeQuery();
	ALL_REQUEST_BY_SELECTEDADAPTER = createRequestBySelectedAdapterQuery();
	ALL_REQUEST_BY_SELECTEDADAPTER_AND_STATE = createRequestBySelectedAdapterAndStateQuery();
	ALL_REQUEST_BY_SELECTEDADAPTER_AND_ISTAKEN = createRequestBySelectedAdapterAndIsTakenQuery();
	ALL_REQUEST_BY_REQUESTTYPE_AND_SELECTEDADAPTER = createRequestByRequestTypeAndSelectedAdapterQuery();

	QUERY_FIELD_MAP = initQueryFieldMap();
	CATEGORY_QUERY_FIELD_MAP = new HashMap<String, IField>();
    }

    @Override
    public void deactivate() {
	// Release runs in the reverse order of activate: the statics are cleared first and the base
	// class is deactivated last.
	ALL_REQUESTS = null;
	ALL_REQUEST_BY_ID = null;
	ALL_REQUEST_BY_EXTERNALID = null;
	ALL_REQUEST_BY_REQUESTTYPE = null;
	ALL_REQUEST_BY_SELECTEDADAPTER = null;
	ALL_REQUEST_BY_SELECTEDADAPTER_AND_STATE = null;
	ALL_REQUEST_BY_SELECTEDADAPTER_AND_ISTAKEN = null;
	ALL_REQUEST_BY_REQUESTTYPE_AND_SELECTEDADAPTER = null;
	QUERY_FIELD_MAP = null;
	CATEGORY_QUERY_FIELD_MAP = null;

	super.deactivate();
    }

    /**
     * Returns the shared static map itself, not a copy, so any change a caller makes is seen by
     * every caller.
     */
    public HashMap<String, IField> getCategoryQueryFieldMap() {
	return CATEGORY_QUERY_FIELD_MAP;
    }

    /**
     * The same shared instance that initQueryFieldMap built in activate; it is null after
     * deactivate.
     */
    public HashMap<String, IField> getQueryFieldMap() {
	return QUERY_FIELD_MAP;
    }

    /**
     * Both model getters return the same ROOT model, so item queries and single-item lookups
     * navigate the same execution request fields.
     */
    public IItemQueryModel getQueryModel() {
	return ExecutionRequestQueryModel.ROOT;
    }

    public ISingleItemQueryModel getISingleItemQueryModel() {
	return ExecutionRequestQueryModel.ROOT;
    }

    public IDistributedOperationService getCacheService() {
	return (IDistributedOperationService) getService(IDistributedOperationService.class);
    }

    /**
     * Keys are lowercased with Locale.ROOT so they do not depend on the server locale, and callers
     * must look them up in lowercase too; for example "suiteName" is stored as "suitename". Some
     * keys share one field: "tername" and "name" both resolve to the TER name, and "tsername" and
     * "types" both resolve to the TSER name. A later put with an equal key would replace the
     * earlier entry.
     */
    private static final HashMap<String, IField> initQueryFieldMap() {
	HashMap<String, IField> queryFields = new HashMap<String, IField>();
	queryFields.put(ExecutionPackage.eINSTANCE.getExecutionRequest_Id()
		.getName().toLowerCase(Locale.ROOT),
		ExecutionRequestQueryModel.ROOT.id());
	queryFields.put(ExecutionPackage.eINSTANCE
		.getExecutionRequest_ExecutionOrder().getName()
		.toLowerCase(Locale.ROOT),
		ExecutionRequestQueryModel.ROOT.executionOrder());
	queryFields.put(ExecutionPackage.eINSTANCE
			.getExecutionRequest_BuildRecord().getName()
			.toLowerCase(Locale.ROOT),
	    ExecutionRequestQueryModel.ROOT.buildRecord().name());
	// Keys that have no matching attribute in ExecutionPackage are written as literals; the rest
	// are taken from the EMF attribute names.
	queryFields.put("testplanname",
		ExecutionRequestQueryModel.ROOT.ter().testPlan().testPlan()
			.name());
	queryFields.put(ExecutionPackage.eINSTANCE.getExecutionRequest_Progress()
		.getName().toLowerCase(Locale.ROOT),
		ExecutionRequestQueryModel.ROOT.progress());
	queryFields.put(ExecutionPackage.eINSTANCE
		.getExecutionRequest_SelectedAdapter().getName()
		.toLowerCase(Locale.ROOT),
		ExecutionRequestQueryModel.ROOT.selectedAdapter().name());
	queryFields.put(ExecutionPackage.eINSTANCE.getExecutionRequest_Taken()
		.getName().toLowerCase(Locale.ROOT),
		ExecutionRequestQueryModel.ROOT.taken());
	queryFields.put("tername", ExecutionRequestQueryModel.ROOT.ter().name());
	queryFields.put("testcasename",
		ExecutionRequestQueryModel.ROOT.ter().testCase().testCase()
			.name());
	queryFields.put("name".toLowerCase(Locale.ROOT),
		ExecutionRequestQueryModel.ROOT.ter().name());
	queryFields.put("tsername", ExecutionRequestQueryModel.ROOT.tser()
		.name());
	queryFields.put("suiteName".toLowerCase(Locale.ROOT),
		ExecutionRequestQueryModel.ROOT.tser().vSuite().testSuite()
			.name());
	queryFields.put(
		ExecutionPackage.eINSTANCE.getExecutionRequest_TserResult()
			.getName().toLowerCase(Locale.ROOT),
		ExecutionRequestQueryModel.ROOT.tserResult().name());
	queryFields.put("scriptName".toLowerCase(Locale.ROOT),
		ExecutionRequestQueryModel.ROOT.vScript().executionScript().name());
	queryFields.put("configuration",
		ExecutionRequestQueryModel.ROOT.ter().configuration().name());
	// Search parameters named with camel case ("resultStateIds", "statusIds", "ownerUUIDs") are
	// lowercased here so they match the lowercased lookup.
	queryFields
		.put("resultStateIds".toLowerCase(Locale.ROOT),
			ExecutionRequestQueryModel.ROOT.terResult().state().id());
	queryFields.put("modified",
		ExecutionRequestQueryModel.ROOT.modified());
	queryFields.put(
		"statusIds".toLowerCase(Locale.ROOT),
		ExecutionRequestQueryModel.ROOT.state());
    queryFields.put(
        "hostname".toLowerCase(Locale.ROOT),
        ExecutionRequestQueryModel.ROOT.selectedAdapter().machine().name());
    queryFields.put(
 		"types",
 		ExecutionRequestQueryModel.ROOT.tser().name());
    queryFields.put(
	 		"ownerUUIDs".toLowerCase(Locale.ROOT),
	 		ExecutionRequestQueryModel.ROOT.owner().name());
    queryFields.put(
	 		"testphases",
	 		ExecutionRequestQueryModel.ROOT.ter().phase().iteration().name());
    queryFields.put(
	 		"vvcConfiguration".toLowerCase(Locale.ROOT),
	 		ExecutionRequestQueryModel.ROOT.configuration().name());
    
	return queryFields;
    }

    /**
     * Builds a free-text match that ORs a case-insensitive LIKE on many related names (request,
     * TER, test case, plan, phase, suite, script, modifier, owner, adapter, machine, build record
     * and configuration). All of these share the one textArg, whose value the caller binds, and
     * use '!' as the LIKE escape character. Optional integer and boolean terms widen the OR
     * further.
     */
    public IPredicate createTextPredicate(IQuery query,
    		List<Object> queryParams, IProjectAreaHandle projectArea,
    		IStringInputArg textArg, String textFilter, Integer l_intArg,
    		Float l_floatArg, Boolean l_booleanArg) {
    	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;

    	IPredicate textPredicate = queryModel.name()
    			._ignoreCaseLike(textArg, '!');

    	textPredicate = textPredicate
    			._or(queryModel.ter().testCase().testCase().name()
    					._ignoreCaseLike(textArg, '!'));
    	textPredicate = textPredicate.
    			_or(queryModel.ter().name()._ignoreCaseLike(
    					textArg, '!'));
    	textPredicate = textPredicate.
    			_or(queryModel.ter().testPlan().testPlan()
    					.name()._ignoreCaseLike(textArg, '!'));
    	textPredicate = textPredicate.
    			_or(queryModel.ter().phase().iteration()
    					.name()._ignoreCaseLike(textArg, '!'));
    	textPredicate = textPredicate.
    			_or(queryModel.ter().configuration()
    					.name()._ignoreCaseLike(textArg, '!'));
    	textPredicate = textPredicate.
    			_or(queryModel.tser().vSuite().testSuite()
    					.name()._ignoreCaseLike(textArg, '!'));
    	textPredicate = textPredicate.
    			_or(queryModel.tser().name()
    					._ignoreCaseLike(textArg, '!'));
    	textPredicate = textPredicate.
    			_or(queryModel.tser().configuration()
    					.name()._ignoreCaseLike(textArg, '!'));
    	textPredicate = textPredicate.
    			_or(queryModel.vScript().executionScript()
    					.name()._ignoreCaseLike(textArg, '!'));
    	textPredicate = textPredicate.
    			_or(queryModel.modifiedBy().name()._ignoreCaseLike(
    					textArg, '!'));
    	textPredicate = textPredicate.
    			_or(queryModel.modifiedBy().userId()._ignoreCaseLike(
    					textArg, '!'));
    	textPredicate = textPredicate.
    			_or(queryModel.state()._ignoreCaseLike(
    					textArg, '!'));
    	textPredicate = textPredicate.
    			_or(queryModel.selectedAdapter().name()._ignoreCaseLike(
    					textArg, '!'));
    	textPredicate = textPredicate.
    			_or(queryModel.selectedAdapter().machine().name()._ignoreCaseLike(
    					textArg, '!'));
    	textPredicate = textPredicate.
    			_or(queryModel.buildRecord().name()._ignoreCaseLike(
    					textArg, '!'));
    	
    	textPredicate = textPredicate.
 			_or(queryModel.owner().name()._ignoreCaseLike(
 					textArg, '!'));
 	
    	textPredicate = textPredicate.
     			_or(queryModel.owner().userId()._ignoreCaseLike(
     					textArg, '!'));
    	
    	textPredicate = textPredicate.
 			_or(queryModel.selectedAdapter().name()._ignoreCaseLike(
 					textArg, '!'));
    	
    	textPredicate = textPredicate.
    			_or(queryModel.selectedAdapter().machine()
        					.name()._ignoreCaseLike(textArg, '!'));
    	
    	textPredicate = textPredicate.
    			_or(queryModel.configuration().name()._ignoreCaseLike(
 					textArg, '!'));
    	
    	// The channel term is grouped on its own: a channel name matches only while that channel
    	// is not deleted, and this whole pair is then ORed into the text match.
    	IPredicate channelPredicate = queryModel.channel()
				.name()._ignoreCaseLike(textArg, '!');
    	
    	channelPredicate = channelPredicate._and(queryModel.channel().deleted()._isFalse());
		
    	textPredicate = textPredicate.
    			_or(channelPredicate);

    	// Each value appended to queryParams pairs positionally with the argument just declared,
    	// so the integer is appended before the boolean. Both come after whatever value the caller
    	// bound for textArg.
    	if(l_intArg != null) {
    		textPredicate = textPredicate.
			_or(queryModel.id()._eq(query.newIntegerArg()));
    	    queryParams.add( l_intArg);
    	}

    	if(l_booleanArg != null) {
    		textPredicate = textPredicate.
			_or(queryModel.taken()._eq(query.newBooleanArg()));
    	    queryParams.add( l_booleanArg);
    	}

    	return textPredicate;
    }

    /**
     * Starts from a project area equality and ANDs on each criterion that is set; a null or empty
     * input leaves that criterion out. Every newXxxArg call is followed at once by
     * queryParamList.add, and the CommonUtils in-list helpers append their own values, so the list
     * order always matches the order in which the arguments were declared. Several groups (TSER,
     * plan, script, adapter, owner, channel, phase) OR an "unassigned" null test into their own
     * term before ANDing it.
     */
    @Override
    public IPredicate getExecutionRequestFilterPredicate(IQuery searchQuery,
	    ArrayList<Object> queryParamList,
	    IProjectAreaHandle projectAreaHandle, String name, int id,
	    String[] resultStateIds, String[] statusIds, String[] requestTypes,
	    String hostname, boolean isLocalComputer, String[] types,
	    String testCaseName, UUID[] vTestCaseUUIDs,
	    boolean includeUnassignedTSER, String tserName, UUID[] tserUUIDs,
	    String testScriptName, boolean isForNoneScript, UUID[] vScriptUUIDs,
	    boolean includeNoneScriptUUID, String testPlanName,
	    UUID[] vTestPlanUUIDs, boolean includeUnassignedTestPlan,
	    String[] testPhases, String buildRecordName,
	    String configuration, boolean includeUnassignedConf,
	    IExecutionResultGroupHandle tserResultH, Integer tserResultId,
	    String progressComparator, int progressValue, Boolean isCompleted,
	    String idComparator, Long modifiedFrom, Long modifiedTo, int idValue,
	    UUID[] owners, String adapterName, boolean includeNonAdapterRequests,
	    String[] channelIds, boolean includeArchived,
	    UUID[] vvcConfigurationItemIds) throws TeamRepositoryException {

	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
	IPredicate searchPredicate = queryModel.projectArea()._eq(
		searchQuery.newItemHandleArg());
	queryParamList.add(projectAreaHandle);

	// Only positive ids filter, so 0 or a negative id means "any id".
	if (id > 0) {
	    searchPredicate = searchPredicate._and(queryModel.id()._eq(searchQuery.newIntegerArg()));
	    queryParamList.add(id);
	}

	// The value is wrapped in % for a substring match, with no escape character, so a % or _
	// inside the name also acts as a LIKE wildcard.
	if (name != null && name.length() > 0) {
	    searchPredicate = searchPredicate._and(queryModel.ter().name()
		    ._ignoreCaseLike(searchQuery.newStringArg()));
	    queryParamList.add("%" + name + "%");
	}

	// The range is half-open: modifiedFrom is inclusive and modifiedTo is exclusive, both in epoch
	// milliseconds. For example from=1000 and to=2000 selects requests modified in [1000, 2000).
	if (modifiedFrom != null) {
    	searchPredicate = searchPredicate._and(queryModel.modified()._gtOrEq(searchQuery.newDateTimeArg()));
    	queryParamList.add(new Timestamp(modifiedFrom.longValue()));
	}

	if (modifiedTo != null) {
    	searchPredicate = searchPredicate._and(queryModel.modified()._lt(searchQuery.newDateTimeArg()));
    	queryParamList.add(new Timestamp(modifiedTo.longValue()));
	}
	
	// Matches the request's own configuration item id, which differs from the TER configuration
	// name used by the configuration parameter further down.
	if (vvcConfigurationItemIds != null && vvcConfigurationItemIds.length >0) {
		IPredicate vvcConfigurationPredicate = CommonUtils
				.getBoundInListUUIDPredicate(queryModel.configuration().itemId(),
                        vvcConfigurationItemIds, queryParamList, searchQuery);
		searchPredicate = searchPredicate._and(vvcConfigurationPredicate);
	}

	// A result group handle takes precedence; tserResultId is used only when no handle is given.
	if (tserResultH != null) {
	    searchPredicate = searchPredicate._and(queryModel.tserResult()._eq(
		    searchQuery.newItemHandleArg()));
	    queryParamList.add(tserResultH);
	} else if (tserResultId != null) {
	    searchPredicate = searchPredicate
		    ._and(queryModel.tserResult().id()._eq(
			    searchQuery.newIntegerArg()));
	    queryParamList.add(tserResultId);
	}

	if (statusIds != null && statusIds.length > 0) {
	    IPredicate inListPredicate = CommonUtils
		    .getBoundInListStringPredicate(queryModel.state(),
			    statusIds, queryParamList, searchQuery);
	    searchPredicate = searchPredicate._and(inListPredicate);
	}

	// A NOTRUN entry in the list also selects requests that have no TER result yet. For example,
	// ["<notrun id>", "passed"] gives state IN (both) OR terResult IS NULL; the loop breaks at the
	// first NOTRUN, so the null test is added only once.
	if (resultStateIds != null && resultStateIds.length > 0) {
	    IPredicate resultStatePredicate = CommonUtils
		    .getBoundInListStringPredicate(queryModel.terResult()
			    .state().id(), resultStateIds, queryParamList,
			    searchQuery);
	    String notRunId = IExecutionResultStateService.DefaultExecutionState.NOTRUN
		    .getId();
	    for (int i = 0; i < resultStateIds.length; i++) {
		if (notRunId.equals(resultStateIds[i])) {
		    resultStatePredicate = resultStatePredicate
			    ._or(queryModel.terResult()._isNull());
		    break;
		}
	    }

	    searchPredicate = searchPredicate._and(resultStatePredicate);
	}

	if (requestTypes != null && requestTypes.length > 0) {
	    IPredicate inListPredicate = CommonUtils
		    .getBoundInListStringPredicate(queryModel.requestType(),
			    requestTypes, queryParamList, searchQuery);
	    searchPredicate = searchPredicate._and(inListPredicate);
	}

	// A local-computer request is one with no selected adapter, and choosing it makes the hostname
	// filter be ignored.
	if (isLocalComputer) {
	    searchPredicate = searchPredicate._and(queryModel
		    .selectedAdapter()._isNull());
	} else if (hostname != null && hostname.length() > 0) {
	    searchPredicate = searchPredicate._and(queryModel
		    .selectedAdapter().machine()
		    .name()._ignoreCaseLike(searchQuery.newStringArg()));
	    queryParamList.add("%" + hostname + "%");
	}

	// Applies only when exactly one type is given; two or more types leave both kinds of request
	// in. The test is "TER".endsWith(types[0]), so "TER", "ER", "R" or "" select requests without
	// a TSER, while "TSER" (not a suffix of "TER") selects requests that have one.
	if (types != null && types.length == 1) {
    	if ("TER"
    		.endsWith(types[0])) {
    	    searchPredicate = searchPredicate._and(queryModel.tser()
    		    ._isNull());
    	} else {
    	    searchPredicate = searchPredicate._and(queryModel.tser()
    		    ._isNull()._not());
    	}
	}

	IPredicate tserPredicate = null;
	if (tserName != null && tserName.length() > 0) {
	    // This predicate is used to select all the requests associated
	    // with
	    // test suites whose name match the provided pattern (tserName)
		tserPredicate = queryModel.tser().name()._ignoreCaseLike(searchQuery.newStringArg());
		queryParamList.add("%" + tserName + "%");
	}

	// When both a TSER name and TSER UUIDs are given, the UUID predicate is the one kept.
	if (tserUUIDs != null && tserUUIDs.length > 0) {
		tserPredicate =  CommonUtils.getBoundInListUUIDPredicate(
	    	queryModel.tser().itemId(), tserUUIDs, queryParamList,
	    	    searchQuery);
	}

	// ORed in, so with no name or UUIDs this selects only requests that have no TSER, and with
	// them it adds the unassigned requests to the matches.
	if (includeUnassignedTSER) {
	    IPredicate p = queryModel.tser()._isNull();
	    tserPredicate = (tserPredicate != null) ? tserPredicate._or(p) : p;
	}
	
	if (tserPredicate != null) {
		searchPredicate = searchPredicate._and(tserPredicate);
	}


	IPredicate testPlanPredicate = null;
	if (testPlanName != null && testPlanName.length() > 0) {
	    // This predicate is used to select all the requests associated
	    // with
	    // test plans whose name match the provided pattern (testPlanName)
		testPlanPredicate = queryModel.ter().testPlan().testPlan()
	    .name()._ignoreCaseLike(searchQuery.newStringArg());
		queryParamList.add("%" + testPlanName + "%");
	}

	// As with TSERs, UUIDs take the place of a plan name predicate, and includeUnassignedTestPlan
	// ORs in requests whose TER has no plan.
	if (vTestPlanUUIDs != null && vTestPlanUUIDs.length > 0) {
		testPlanPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel
	      	    .ter().testPlan().itemId(),
		    vTestPlanUUIDs, queryParamList, searchQuery);
	}

	if (includeUnassignedTestPlan) {
	    IPredicate p = queryModel.ter().testPlan()
		    ._isNull();
	    testPlanPredicate = (testPlanPredicate != null) ? testPlanPredicate
		    ._or(p) : p;
	}
	
	if (testPlanPredicate != null) {
		searchPredicate = searchPredicate._and(testPlanPredicate);
	}
	
	IPredicate testCasePredicate = null;
	if (testCaseName != null && testCaseName.length() > 0) {
	    // This predicate is used to select all the requests associated
	    // with
	    // test cases whose name match the provided pattern (testCaseName)
		testCasePredicate = queryModel.ter().testCase().testCase()
	    .name()._ignoreCaseLike(searchQuery.newStringArg());
		queryParamList.add("%" + testCaseName + "%");
	}

	// Test cases have no "unassigned" option, so a request with no TER test case never matches
	// when either filter is set.
	if (vTestCaseUUIDs != null && vTestCaseUUIDs.length > 0) {
		testCasePredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel
	      	    .ter().testCase().itemId(),
		    vTestCaseUUIDs, queryParamList, searchQuery);
	}

	if (testCasePredicate != null) {
		searchPredicate = searchPredicate._and(testCasePredicate);
	}
	
	// apply test phases criteria
    if (testPhases != null && testPhases.length > 0) {
    	int length = testPhases.length;
    	ArrayList<UUID> testPhasesList = new ArrayList<UUID>();
    	IRepositoryItemService rSvc = (IRepositoryItemService)this
    			.getService(IRepositoryItemService.class);
    	IProjectArea projectArea = (IProjectArea) rSvc.fetchItem(
    			projectAreaHandle, null);
    	IPredicate testPhaseNullPred = null;
    	for (int i = 0; i < length; i++) {
    	    String testPhase = testPhases[i];
    	    if (testPhase.equalsIgnoreCase("Unassigned")) {
    		testPhaseNullPred = queryModel.ter().phase().iteration()._isNull();
    	    } // handle the keyword iteration "Current Iteration"
    	    else if (testPhase
    		    .equalsIgnoreCase("currentIteration")) {
    		List<UUID> currentIterationIds = getAllTimeLinesCurrentIterationIds(
    			projectArea, rSvc);
    		testPhasesList.addAll(currentIterationIds);
    	    }
    	    // this is a normal iteration UUID
    	    else {
    		testPhasesList.add(UUID
    			.valueOf(testPhases[i]));
    	    }
    	}
    	IPredicate testPhasePred = null;
    	if (testPhasesList.size() > 0) {
    		testPhasePred = CommonUtils.getBoundInListUUIDPredicate(queryModel.ter().
    			phase().iteration().itemId(),
    		    testPhasesList.toArray(new UUID[testPhasesList.size()]),
    		    queryParamList, searchQuery);
    	}
    	// This merges the two phase parts: both present gives an OR, and only the null test
    	// present makes it stand alone. If neither was produced, no phase filter is added.
    	if (testPhaseNullPred != null && testPhasePred != null) {
    	    testPhasePred = testPhasePred._or(testPhaseNullPred);
    	} else if (testPhasePred == null) {
    	    testPhasePred = testPhaseNullPred;
    	}
    	if (testPhasePred != null) {
    	    searchPredicate = searchPredicate._and(testPhasePred);
    	}
    }

	if (buildRecordName != null && buildRecordName.length() > 0) {
		IPredicate buildRecordPred = queryModel.buildRecord().name()
	    .
			_ignoreCaseLike(searchQuery.newStringArg());
		queryParamList.add("%" + buildRecordName + "%");
		// When RestUtils treats the given name as the unassigned value, requests with no build
		// record also match, as well as the substring match.
		if (RestUtils.isUnassignedValue(buildRecordName, false))
	    buildRecordPred = buildRecordPred._or(queryModel.buildRecord()._isNull());
		searchPredicate = searchPredicate._and(buildRecordPred);
	}

	// isForNoneScript restricts to requests with no script and skips the script name. The name is
	// trimmed only for the emptiness check; the untrimmed value goes into the pattern.
	if (!isForNoneScript) {
	    if (testScriptName != null && testScriptName.trim().length() > 0) {
		searchPredicate = searchPredicate
			._and(queryModel.vScript().executionScript().name()
				._ignoreCaseLike(searchQuery.newStringArg()));
		queryParamList.add("%" + testScriptName + "%");
	    }
	} else {
	    searchPredicate = searchPredicate._and(queryModel.vScript()
		    ._isNull());
	}

	IPredicate scriptUUIDPred = null;
	if (vScriptUUIDs != null && vScriptUUIDs.length > 0) {
	    scriptUUIDPred = CommonUtils.getBoundInListUUIDPredicate(queryModel
	    	    .vScript().itemId(), vScriptUUIDs,
		    queryParamList, searchQuery);
	}

	// Adds requests with no script to the UUID match, or selects only those requests when no UUIDs
	// were given.
	if (includeNoneScriptUUID) {
	    IPredicate p = queryModel.vScript()._isNull();
	    scriptUUIDPred = (scriptUUIDPred != null) ? scriptUUIDPred
		    ._or(p) : p;
	}
	
	if (scriptUUIDPred != null) {
		searchPredicate = searchPredicate._and(scriptUUIDPred);
	}

	// TRUE keeps only requests in the complete state and FALSE keeps every other state; null
	// leaves state open. The state id is bound as a string argument in both branches so the list
	// stays in step.
	if (isCompleted != null) {
	    if (isCompleted) {
	    	searchPredicate =
				searchPredicate._and(queryModel.state()._eq(searchQuery.newStringArg()));
				queryParamList.add("com.ibm.rqm.executionframework.common.requeststate.complete");
	    } else {
	    	searchPredicate =
				searchPredicate._and(queryModel.state()._eq(searchQuery.newStringArg())._not());
				queryParamList.add("com.ibm.rqm.executionframework.common.requeststate.complete");

	    }

	}

	// includeUnassignedConf wins over a configuration name and selects requests whose TER has no
	// configuration.
	if (includeUnassignedConf) {
	    searchPredicate = searchPredicate._and(queryModel.ter().configuration()
		    ._isNull());
	} else if (configuration != null && configuration.length() > 0) {
	    searchPredicate = searchPredicate._and(queryModel.ter()
		    .configuration().name()
		    ._ignoreCaseLike(searchQuery.newStringArg()));
	    queryParamList.add("%" + configuration + "%");
	}

	IPredicate adapterPredicate = null;
	if (RestUtils.isParameterSet(adapterName)) {
	    // This predicate is used to select all the requests associated with
        // adapters whose name match the provided pattern (adapterName)

		adapterPredicate = queryModel.selectedAdapter().name()
		    ._ignoreCaseLike(searchQuery.newStringArg());
		queryParamList.add("%" + adapterName + "%");
	}

	// ORs in requests with no selected adapter. On its own this selects only those requests, much
	// like isLocalComputer above.
	if (includeNonAdapterRequests) {
	    IPredicate p = queryModel.selectedAdapter()
		    ._isNull();
	    adapterPredicate = (adapterPredicate != null) ? adapterPredicate
		    ._or(p) : p;
	}

	if (adapterPredicate != null) {
		searchPredicate = searchPredicate._and(adapterPredicate);
	}

	// Apply channel criteria
	if (channelIds != null && channelIds.length > 0) {
		ArrayList<UUID> channelIdList = new ArrayList<UUID>();
		boolean includeNoUnassignedChannel = false;

		for (String channelId : channelIds) {
			if (channelId.equals("-1")) {
				// "-1" also selects requests without a channel
				includeNoUnassignedChannel = true;
			} else {
				channelIdList.add(UUID.valueOf(channelId));
			}
		}

		IPredicate channelPred = CommonUtils
				.getBoundInListUUIDPredicate(queryModel.channel().itemId(),
						channelIdList.toArray(new UUID[channelIdList.size()]), queryParamList,
						searchQuery);
		if (includeNoUnassignedChannel) {
			channelPred = channelPred._or(queryModel.channel()._isNull());
		}
		searchPredicate = searchPredicate._and(channelPred);
	}


	// idValue > -1 lets 0 through as a value to compare against. Only the five listed comparators
	// are handled, and any other constant from NumericComparator reaches default and raises a
	// localized exception that names the parameter.
	if (idComparator != null && idValue > -1) {
    	switch(NumericComparator.fromOperator(idComparator)) {
    	case LESS_THAN:
    		searchPredicate = searchPredicate._and(queryModel.id()._lt(searchQuery.newIntegerArg()));
    		queryParamList.add(idValue);
    		break;
    	case LESS_THAN_OR_EQUAL_TO:
    		searchPredicate = searchPredicate._and(queryModel.id()._ltOrEq(searchQuery.newIntegerArg()));
    		queryParamList.add(idValue);
    		break;
    	case GREATER_THAN:
    		searchPredicate = searchPredicate._and(queryModel.id()._gt(searchQuery.newIntegerArg()));
    		queryParamList.add(idValue);
    		break;
    	case GREATER_THAN_OR_EQUAL_TO:
    		searchPredicate = searchPredicate._and(queryModel.id()._gtOrEq(searchQuery.newIntegerArg()));
    		queryParamList.add(idValue);
    		break;
    	case EQUAL:
    		searchPredicate = searchPredicate._and(queryModel.id()._eq(searchQuery.newIntegerArg()));
    		queryParamList.add(idValue);
    		break;
    	default:
    		throw new TeamRepositoryException(Messages.getClientString(
    		    "Planning_InvalidNumericComparator", //$NON-NLS-1$
    		    new Object[] { idComparator, "idComparator" })); //$NON-NLS-1$
    	}

	}

	// Progress uses the same comparator scheme as id, applied to the request's progress value.
	if (progressComparator!= null  && progressValue > -1) {
    	switch(NumericComparator.fromOperator(progressComparator)) {
    	case LESS_THAN:
    		searchPredicate = searchPredicate._and(queryModel.progress()._lt(searchQuery.newIntegerArg()));
    		queryParamList.add(progressValue);
    		break;
    	case LESS_THAN_OR_EQUAL_TO:
    		searchPredicate = searchPredicate._and(queryModel.progress()._ltOrEq(searchQuery.newIntegerArg()));
    		queryParamList.add(progressValue);
    		break;
    	case EQUAL:
    		searchPredicate =  searchPredicate._and(queryModel.progress()._eq(searchQuery.newIntegerArg()));
    		queryParamList.add(progressValue);
    		break;
    	case GREATER_THAN:
    		searchPredicate = searchPredicate._and(queryModel.progress()._gt(searchQuery.newIntegerArg()));
    		queryParamList.add(progressValue);
    		break;
    	case GREATER_THAN_OR_EQUAL_TO:
    		searchPredicate = searchPredicate._and(queryModel.progress()._gtOrEq(searchQuery.newIntegerArg()));
    		queryParamList.add(progressValue);
    		break;
    	default:
    		throw new TeamRepositoryException(Messages.getClientString(
    		    "Planning_InvalidNumericComparator", //$NON-NLS-1$
    		    new Object[] { progressComparator, "progressComparator" })); //$NON-NLS-1$
    	}

	}

	// The null contributor id acts as an "unassigned" marker: if it appears among the owners,
	// requests with no owner also match, as well as the bound owner id list.
	if (owners != null && owners.length > 0) {
		IPredicate ownerPredicate = CommonUtils.getBoundInListUUIDPredicate(
	            queryModel.owner().itemId(), owners, queryParamList,
	            searchQuery);
		boolean containsUnassigned = false;
		for (UUID owner : owners) {
			if (DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.equals(owner)) {
				containsUnassigned = true;
				break;
			}
		}

		if (containsUnassigned) {
		    ownerPredicate = ownerPredicate._or(queryModel.owner()._isNull());
		}
		searchPredicate = searchPredicate._and(ownerPredicate);
	}
	return searchPredicate;
    }

    /**
     * Arguments bind in the order [project area, configuration]; findAllRequest passes them that
     * way.
     */
    private static IItemQuery createAllRequestsQuery() {
	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
	IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
	query.filter(queryModel.projectArea()._eq(query.newItemHandleArg())
		._and(queryModel.configuration()._eq(query.newItemHandleArg())));
	return query;
    }

    /**
     * Arguments bind as [id, project area], the same order findRequestById supplies.
     */
    private static IItemQuery createRequestByIdQuery() {
	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
	IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
	query.filter(queryModel.id()._eq(query.newIntegerArg())
		._and(queryModel.projectArea()._eq(query.newItemHandleArg())));
	return query;
    }

    private static IItemQuery createRequestByExternalIdQuery() {
	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
	IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
	query.filter(queryModel.externalId()._eq(query.newStringArg())
		._and(queryModel.projectArea()._eq(query.newItemHandleArg())));
	return query;
    }

    /**
     * Arguments bind as [request type string, project area].
     */
    private static IItemQuery createRequestByRequestTypeQuery() {
    	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
    	IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
    	query.filter(queryModel.requestType()
    			._eq(query.newStringArg())
    			._and(queryModel.projectArea()._eq(query.newItemHandleArg())));
    	return query;
    }

    /**
     * Arguments bind as [adapter, project area], and results are ordered by ascending request id,
     * so the oldest-numbered requests come first.
     */
    private static IItemQuery createRequestBySelectedAdapterQuery() {
	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
	IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
	query.filter(queryModel.selectedAdapter()
		._eq(query.newItemHandleArg())
		._and(queryModel.projectArea()
				._eq(query.newItemHandleArg())));
	query.orderByAsc(queryModel.id());
	return query;
    }

    /**
     * Both the stored state and the bound value are lowercased, so the state match ignores case.
     * Arguments bind as [adapter, state, project area].
     */
    private static IItemQuery createRequestBySelectedAdapterAndStateQuery() {
	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
	IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
	query.filter(queryModel
		.selectedAdapter()
		._eq(query.newItemHandleArg())
		._and(queryModel.state()._lower()
			._eq(query.newStringArg()._lower()))
		._and(queryModel.projectArea()._eq(query.newItemHandleArg())));
	return query;
    }

    /**
     * Arguments bind as [adapter, taken flag, project area], ordered by ascending id;
     * cancelAllRunningRequests and reAssignRequest rely on this query.
     */
    private static IItemQuery createRequestBySelectedAdapterAndIsTakenQuery() {
	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
	IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
	query.filter(queryModel.selectedAdapter()
		._eq(query.newItemHandleArg())
		._and(queryModel.taken()._eq(query.newBooleanArg()))
		._and(queryModel.projectArea()._eq(query.newItemHandleArg())));
	query.orderByAsc(queryModel.id());
	return query;
    }

    /**
     * Arguments bind as [request type, adapter, project area], ordered by ascending id.
     */
    private static IItemQuery createRequestByRequestTypeAndSelectedAdapterQuery() {
    	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
    	IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
    	query.filter(queryModel
    		.requestType()._eq(query.newStringArg())
    		._and(queryModel.selectedAdapter()
    			._eq(query.newItemHandleArg()))
    		._and(queryModel.projectArea()._eq(query.newItemHandleArg())));		
    	query.orderByAsc(queryModel.id());
    	return query;
        }

    /**
     * Restricted to the configuration of the current team service context. The 1000 is a page
     * size, and getAllItemsForPages gathers every page, so the result is not capped at 1000.
     */
    @Override
    public IExecutionRequest[] findAllRequest(IProjectAreaHandle projectArea)
	    throws TeamRepositoryException {
	IItemQueryPage page = getQueryService().queryItems(ALL_REQUESTS,
		new Object[] { projectArea, getTeamServiceContext()
			.getConfiguration() }, 1000);
	List<IItem> results = getAllItemsForPages(page);
	return results.toArray(new IExecutionRequest[results.size()]);
    }

    /**
     * Builds its query on every call and filters by the current configuration and TER result but
     * not by project area, unlike findExecutionRequestByTerResult. Only the first match is
     * returned, or null if there is none.
     */
    public IExecutionRequest findRequestByTERResult(IExecutionResultHandle result)
    		throws TeamRepositoryException {
    		ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
    		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
    		IConfigurationHandle configurationHandle = getTeamServiceContext()
    			    .getConfiguration();
    		query.filter(queryModel.configuration()._eq(query.newItemHandleArg())
    			.
    			_and(queryModel.terResult()._eq(query.newItemHandleArg())));
    		IItemQueryPage page = getQueryService().queryItems(query, new Object[] {configurationHandle, result }, 1);
    		List<IItem> results = getAllItemsForPages(page);
    		return (results != null && results.size() > 0) ? (IExecutionRequest) results.get(0)
    			: null;
    	    }


    @Override
    public IExecutionRequest findRequestById(Integer id,
	    IProjectAreaHandle projectArea) throws TeamRepositoryException {

	// A null id returns null without running the query.
	if (id == null) {
	    return null;
	}

	IItemQueryPage page = getQueryService().queryItems(
		ALL_REQUEST_BY_ID, new Object[] { id, projectArea }, 1000);
	List<IItem> results = getAllItemsForPages(page);
	if (results != null && results.size() > 0) {
	    return (IExecutionRequest) results.get(0);
	}
	return null;
    }

    @Override
    public IExecutionRequest findRequestByExternalId(String externalId, IProjectAreaHandle projectArea)
    		throws TeamRepositoryException {

    		// An external id that RestUtils does not count as set returns null at once; otherwise
    		// the first match in the project area is returned.
    		if(!RestUtils.isParameterSet(externalId)) {
    			return null;
    		}

    		IItemQueryPage page = getQueryService().queryItems(
    			ALL_REQUEST_BY_EXTERNALID, new Object[] { externalId,
    				projectArea }, 512);
    		List<IItem> results = getAllItemsForPages(page);
    		if (results != null && results.size() > 0) {
    			return (IExecutionRequest) results.get(0);
    		}
    		return null;
    }

    @Override
    public IExecutionRequest[] findRequestBySelectedAdapterIdState(
	    IToolAdapterHandle adapterH, String state, IProjectAreaHandle projectArea)
	    throws TeamRepositoryException {
	// A null adapter returns null rather than an empty array, so callers must check for null
	// before reading the length.
	if (adapterH == null) {
	    return null;
	}
	IItemQueryPage page = getQueryService().queryItems(
		ALL_REQUEST_BY_SELECTEDADAPTER_AND_STATE,
		new Object[] { adapterH, state, projectArea }, 1000);
	List<IItem> results = getAllItemsForPages(page);
	return results.toArray(new IExecutionRequest[results.size()]);
    }

    @Override
    public IExecutionRequest[] findRequestBySelectedAdapterId(
	    IToolAdapterHandle adapterH, IProjectAreaHandle projectArea)
	    throws TeamRepositoryException {
	if (adapterH == null) {
	    return null;
	}
	IItemQueryPage page = getQueryService().queryItems(
		ALL_REQUEST_BY_SELECTEDADAPTER,
		new Object[] { adapterH, projectArea }, 1000);
	List<IItem> results = getAllItemsForPages(page);
	return results.toArray(new IExecutionRequest[results.size()]);
    }

    @Override
    public IExecutionRequest[] findRequestBySelectedAdapterIdAndIsTaken(
	    IToolAdapterHandle adapterH, Boolean taken,
	    IProjectAreaHandle projectArea) throws TeamRepositoryException {
	if (adapterH == null) {
	    return null;
	}
	IItemQueryPage page = getQueryService().queryItems(
		ALL_REQUEST_BY_SELECTEDADAPTER_AND_ISTAKEN,
		new Object[] { adapterH, taken, projectArea }, 1000);
	List<IItem> results = getAllItemsForPages(page);
	return results.toArray(new IExecutionRequest[results.size()]);
    }

    /**
     * Selects requests modified before the bound cutoff that are either marked scrapable or
     * cancelled, within one project area. The cancelled state is written into the query as a
     * literal, so the only bound arguments are [cutoff, project area].
     */
    private static IItemQuery createFindDiscardableRequestsByAgeQuery() {
	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
	IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
	query.filter(queryModel
		.modified()
		._lt(query.newDateTimeArg())
		._and(queryModel
			.scrapable()
			._isTrue()
			._or(queryModel.state()
				._eq("com.ibm.rqm.executionframework.common.requeststate.cancelled")))
		._and(queryModel.projectArea()._eq(query.newItemHandleArg())));
	return query;
    }

    /**
     * The cutoff is an absolute epoch millisecond time, not an age; scrapOldCompletedRequests
     * converts an age into it.
     */
    private IExecutionRequest[] findDiscardableRequestsByAge(long modified,
	    IProjectAreaHandle projectArea) throws TeamRepositoryException {
	IItemQueryPage page = getQueryService().queryItems(
		createFindDiscardableRequestsByAgeQuery(),
		new Object[] { new Timestamp(modified), projectArea },
		512);
	List<IItem> results = getAllItemsForPages(page);
	return results.toArray(new IExecutionRequest[results.size()]);
    }

    @Override
    public IExecutionRequest[] findRequestByRequestType(String capability, IProjectAreaHandle projectArea)
	    throws TeamRepositoryException {
	// A null capability returns null without running the query.
	if (capability == null) {
	    return null;
	}
	IItemQueryPage page = getQueryService().queryItems(
		ALL_REQUEST_BY_REQUESTTYPE,
		new Object[] { capability, projectArea }, 1000);
	List<IItem> results = getAllItemsForPages(page);
	return results.toArray(new IExecutionRequest[results.size()]);
    }

    @Override
    public IExecutionRequest[] findRequestByRequestTypeSelectedAdapterId(
	    String capability, IToolAdapterHandle adapterH, IProjectAreaHandle projectArea)
	    throws TeamRepositoryException {
	// Only a null adapter returns early; a null capability is bound into the query as it is.
	if (adapterH == null) {
	    return null;
	}
	IItemQueryPage page = getQueryService().queryItems(
		ALL_REQUEST_BY_REQUESTTYPE_AND_SELECTEDADAPTER,
		new Object[] { capability, adapterH, projectArea }, 1000);
	List<IItem> results = getAllItemsForPages(page);
	return results.toArray(new IExecutionRequest[results.size()]);
    }

    /**
     * Checks the request type before creating anything persistent: the capability registry hands
     * back a type named "Unknown" for names it does not know, and that case throws. The creator
     * and owner are both the calling user, the configuration comes from the service context, and
     * save assigns the numeric id.
     */
    public IExecutionRequest createRequest(IToolAdapterHandle selectedAdapter,
	    String requestType, IPropertyEntry[] props, IAdapterResponse response, IProjectAreaHandle projectArea)
	    throws TeamRepositoryException {

	IExecutionRequest request = (IExecutionRequest) IExecutionRequest.ITEM_TYPE.createItem();
	request.setCreator(getAuthenticatedContributor());
	request.setOwner(getAuthenticatedContributor());
	request.setCreationDate(new Timestamp(System.currentTimeMillis()));

	SimpleExtensionType stateT = AdapterCapabilityTypeRegistry
		.getInstance().getTypeByName(requestType);
	if (stateT.getName().equals("Unknown")) //$NON-NLS-1$
	{
	    throw new TeamRepositoryException(
		    com.ibm.rqm.execution.service.internal.rest.Messages.getClientString(
			    "ExecutionFramework.REQUEST_TYPE_NOT_SUPPORTED", //$NON-NLS-1$
			    new Object[] { requestType }));
	}
	request.setRequestType(requestType);
	request.setSelectedAdapter(selectedAdapter);
	request.setResponse(response);
	request.setProjectArea(projectArea);

	// A null props array leaves the property map empty.
	if (props != null) {
	    request.getPropertiesMap().addAll(Arrays.asList(props));
	}

	IConfigurationHandle configurationHandle = getTeamServiceContext()
		    .getConfiguration();
	request.setConfiguration(configurationHandle);
	request = save(request);
	return request;
    }

    /**
     * Works only on requests the adapter has already taken. Any that are not complete become
     * cancelled, and every one is saved even when its state did not change. The working copy
     * replaces the array entry so that save receives the mutable copy.
     */
    public void cancelAllRunningRequests(IToolAdapterHandle adapterH, IProjectAreaHandle projectarea)
	    throws TeamRepositoryException {

	IExecutionRequest[] requests = findRequestBySelectedAdapterIdAndIsTaken(adapterH, true, projectarea);
	for (int i = 0; i < requests.length; i++) {
	    requests[i] = (IExecutionRequest) requests[i].getWorkingCopy();
	    if (!"com.ibm.rqm.executionframework.common.requeststate.complete"
		    .equals(requests[i].getState())) {
		requests[i].setState("com.ibm.rqm.executionframework.common.requeststate.cancelled");
	    }
	    save(requests[i]);
	}
    }

    /**
     * Only requests not yet taken move to the new adapter; requests already taken stay with the
     * old one.
     */
    public void reAssignRequest(IToolAdapterHandle adapterFromH, IToolAdapterHandle adapterToH, IProjectAreaHandle projectarea)
	    throws TeamRepositoryException {

	IExecutionRequest[] requests = findRequestBySelectedAdapterIdAndIsTaken(adapterFromH, false, projectarea);
	for (int i = 0; i < requests.length; i++) {
	    requests[i] = (IExecutionRequest) requests[i].getWorkingCopy();
	    requests[i].setSelectedAdapter(adapterToH);
	    save(requests[i]);
	}
    }

    @Override
    public IAdapterResponse getLoggedResponse(
	    IExecutionRequestHandle requestHandle, IProjectAreaHandle projectArea)
	    throws TeamRepositoryException {
	// Checks that the request's project area UUID equals the caller's before anything is returned,
	// and refuses access across project areas.
	IExecutionRequest request = (IExecutionRequest) fetchItem(requestHandle);
	if (!request.getProjectArea().getItemId().getUuidValue().equals(projectArea.getItemId().getUuidValue())) {
		throw new TeamRepositoryException("Illegal Project area access");
	}
	IAdapterResponse response = request.getResponse();
	if (response == null) {
	    return null;
	}
	return response;
    }

    /**
     * Fetches the request, checks its project area, then takes a working copy and creates a
     * response if the request has none. It appends a new message with the status code, replaces
     * any earlier response data, sets progress and marks the request taken before saving it.
     * Messages build up across calls, while data and progress keep only the last value.
     */
    @Override
    public IExecutionRequest logStatus(IExecutionRequestHandle request,
	    String message, IContent data, int statusCode, int progress,
	    IProjectAreaHandle projectArea)
	    throws TeamRepositoryException {

	IExecutionRequest _request = (IExecutionRequest) fetchItem(request);
	if (!_request.getProjectArea().getItemId().getUuidValue().equals(projectArea.getItemId().getUuidValue())) {
		throw new TeamRepositoryException("Illegal Project area access");
	}
	_request = (IExecutionRequest) _request.getWorkingCopy();
	IAdapterResponse response = _request.getResponse();
	if (response == null) {
	    response = (IAdapterResponse) IAdapterResponse.HELPER_TYPE.createHelper();
	    _request.setResponse(response);
	}
	IMessage _message = (IMessage) IMessage.HELPER_TYPE.createHelper();
	_message.setMessage(message);
	_message.setStatusCode(statusCode);
	response.getMessages().add(_message);
	response.setData(data);
	_request.setProgress(progress);
	_request.setTaken(true);
	_request = save(_request);
	return _request;
    }

    public IExecutionRequest setRequestState(IExecutionRequest request,
	    String stateId) throws TeamRepositoryException {

	// An unknown state id yields null from the registry and throws before any working copy is
	// made; the stored value is the registry's id for that state.
	SimpleExtensionType state = AdapterRequestStateTypeRegistry
		.getInstance().getTypeById(stateId);
	if (state == null) {
	    throw new TeamRepositoryException(MessageFormat.format(
		    "Execution Request state id {0} is undefined", stateId));
	}
	request = (IExecutionRequest) request.getWorkingCopy();
	request.setState(state.getId());
	request = save(request);
	return request;
    }

    /**
     * A new request with no positive id gets the next number from computeId; an existing id is
     * kept. The cast to ExecutionRequest is needed because setId is on the implementation class.
     */
    @Override
    public IExecutionRequest save(IExecutionRequest workingCopy)
	    throws TeamRepositoryException {

	boolean newItem = workingCopy.isNewItem();
	if (newItem && workingCopy.getId() <= 0) {
	    int id = computeId();
	    ((ExecutionRequest) workingCopy).setId(id);
	}
	// Casting to IManagedItem selects the private overload below; without the cast this call would
	// resolve to this same method again.
	return (IExecutionRequest) save((IManagedItem) workingCopy);
    }

    /**
     * Persists through TransactionUtils with the repository item service and returns the stored
     * item.
     */
    private IItem save(IManagedItem workingCopy) throws TeamRepositoryException {
	IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
	return TransactionUtils.saveItem(service, workingCopy);
    }

    /**
     * Auditable links are removed before the item itself is deleted.
     */
    public void delete(IItemHandle handle) throws TeamRepositoryException {
	IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
	deleteAuditableLinks(handle);
	service.deleteItem(handle);
    }

    private IItem fetchItem(IItemHandle handle) throws TeamRepositoryException {
	IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
	return service.fetchItem(handle, null);
    }

    /**
     * Selects the largest request id over every execution request, with no project area or
     * configuration filter.
     */
    protected IDataQuery getMaxIdQuery() {
	ExecutionRequestQueryModel model = ExecutionRequestQueryModel.ROOT;
	IDataQuery query = IDataQuery.FACTORY.newInstance(model);
	query.select(query.max(model.id()));
	return query;
    }

    /**
     * The cutoff is now minus howOld milliseconds. For example howOld = 86,400,000 deletes
     * scrapable or cancelled requests last modified more than a day ago. The return value is the
     * number of requests deleted.
     */
    public int scrapOldCompletedRequests(long howOld, IProjectAreaHandle projectArea)
	    throws TeamRepositoryException {
	long currentime = System.currentTimeMillis();
	IExecutionRequest[] oldRequests = findDiscardableRequestsByAge(
		(currentime - howOld), projectArea);
	for (int i = 0; i < oldRequests.length; i++) {
	    delete(oldRequests[i]);
	}
	return oldRequests.length;
    }

    /**
     * Deletes every request of the adapter, skipping any null entries in the result.
     */
    public void deleteAllRequests(IToolAdapterHandle adapterH, IProjectAreaHandle projectArea)
	    throws TeamRepositoryException {
	IExecutionRequest[] requests = findRequestBySelectedAdapterId(adapterH, projectArea);
	for (int i = 0; i < requests.length; i++) {
	    if (requests[i] != null) {
		delete(requests[i]);
	    }
	}
    }

    private static IItemQuery createFindExecutionRequestByTerResult() {
    	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
    	IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
    	query.filter(queryModel
    			.projectArea()._eq(query.newItemHandleArg())
    			._and(queryModel.terResult()
    				._eq(query.newItemHandleArg())));
    	return query;
    }

    /**
     * Filters by project area and TER result, with no configuration filter; a null result handle
     * gives null, otherwise the first match is returned.
     */
    @Override
    public IExecutionRequest findExecutionRequestByTerResult(IProjectAreaHandle projectArea,
    		IExecutionResultHandle terResultH) throws TeamRepositoryException {
    if (terResultH == null) {
    	return null;
    }
    IItemQueryPage page = getQueryService().queryItems(
    		createFindExecutionRequestByTerResult(), new Object[] { projectArea,
    			terResultH }, 1000);
    List<IItem> results = getAllItemsForPages(page);
		if (results != null && results.size() > 0) {
		    return (IExecutionRequest) results.get(0);
		}
		return null;
    }
    private static IItemQuery createFindExecutionRequestByTserResult() {
    	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
    	IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
    	query.filter(queryModel
    			.projectArea()._eq(query.newItemHandleArg())
    			._and(queryModel.tserResult()
    				._eq(query.newItemHandleArg())));
    	return query;
    }

    /**
     * The properties are passed to getAllItemsForPages so that only the named properties are
     * requested for each item. A null result handle returns null rather than an empty array.
     */
    public IExecutionRequest[] findExecutionRequestsByTserResult(IProjectAreaHandle projectArea,
    		IExecutionResultGroupHandle tserResultH, String[] properties)
    		throws TeamRepositoryException {
    if (tserResultH == null) {
    	return null;
    }
    IItemQueryPage page = getQueryService().queryItems(
    		createFindExecutionRequestByTserResult(), new Object[] { projectArea,
    			tserResultH }, 512);
    List<IItem> results = getAllItemsForPages(page, properties);
    return results.toArray(new IExecutionRequest[results.size()]);
    }

    /**
     * The "current" request for a TER is taken to be the one with the highest id among its
     * requests in the given project area and configuration.
     */
    private static IDataQuery createFindTERCurrentRequest() {
	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
	IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(queryModel);
	dataQuery.filter(queryModel
		.projectArea()
		._eq(dataQuery.newItemHandleArg())
		._and(
			queryModel.configuration()._eq(
				dataQuery.newItemHandleArg()))
		._and(queryModel.ter()._eq(dataQuery.newItemHandleArg())));
	dataQuery.select(dataQuery.max(queryModel.id()));
	return dataQuery;
    }

    @Override
    public int findTERCurrentRequestId(IProjectAreaHandle projectArea, ITestcaseExecutionRecordHandle terH)
	    throws TeamRepositoryException {
	// The value -1 stands for "none", both for a null TER and when the query returns no rows.
	if (terH == null) {
	    return -1;
	}
	IConfiguration configuration = getTeamServiceContext()
		.getConfiguration();
	IDataQueryPage page = getQueryService().queryData(
		createFindTERCurrentRequest(),
		new Object[] { projectArea, configuration, terH },
		512);
	if (page.getSize() > 0) {
	    return page.getRow(0).getInt(0);
	}
	return -1;
    }

    /**
     * Counts requests still queued for an adapter: not taken, not cancelled, and of request type
     * "EXECUTE". A count query returns one row, which is why row 0 is read directly. A null
     * adapter gives 0.
     */
    public int findRequestsInQueueByAdapter(IToolAdapterHandle adapterH, IProjectAreaHandle projectArea)
	    throws TeamRepositoryException {
	if (adapterH == null)
	    return 0;

	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
	IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(queryModel);
	dataQuery
		.filter(queryModel
			.selectedAdapter()
			._eq(dataQuery.newItemHandleArg())
			._and(
        				queryModel.projectArea()
        					._eq(dataQuery.newItemHandleArg()))
			._and(queryModel.taken()._isFalse())
			._and(queryModel
				.state()
				._notEq("com.ibm.rqm.executionframework.common.requeststate.cancelled"))
			._and(queryModel.requestType()
				._eq("EXECUTE")));
	dataQuery.select(dataQuery.count());
	IDataQueryPage page = getQueryService().queryData(dataQuery,
		new Object[] { adapterH, projectArea }, 512);
	return page.getRow(0).getInt(0);
    }

    /**
     * An adapter counts as busy when at least one of its requests in the project area is both
     * flagged taken and in the taken state.
     */
    public boolean findIsAdapteBusy(IToolAdapterHandle adapterH, IProjectAreaHandle projectArea)
	    throws TeamRepositoryException {
	if (adapterH == null)
	    return false;

	ExecutionRequestQueryModel queryModel = ExecutionRequestQueryModel.ROOT;
	IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(queryModel);
	dataQuery
		.filter(queryModel
			.selectedAdapter()
			._eq(dataQuery.newItemHandleArg())
			._and(queryModel.taken()._isTrue())
			._and(queryModel
				.state()
				._eq("com.ibm.rqm.executionframework.common.requeststate.taken"))
			._and(
        				queryModel.projectArea()
        					._eq(dataQuery.newItemHandleArg())));
	dataQuery.select(dataQuery.count());
	IDataQueryPage page = getQueryService().queryData(dataQuery,
		new Object[] { adapterH, projectArea }, 512);

	return page.getRow(0).getInt(0) > 0;
    }

    /**
     * Sums the progress of the suite result's requests, fetched with only the progress property,
     * then divides the sum by the number of elements in the result group using integer division.
     * For example three requests at 100, 50 and 0 with three elements give 150 / 3 = 50; with four
     * elements the result is 37. The division is skipped when the group has no elements or the sum
     * is 0.
     */
    @Override
    public int findSuiteExecutionProgress(IProjectAreaHandle projectArea,
	    IExecutionResultGroupHandle tserResultH)
	    throws TeamRepositoryException {
	if (tserResultH == null) {
	    throw new TeamRepositoryException(
		    "Required parameter Test Suite Result handle is null");
	}

	String[] property = new String[] { IExecutionRequest.PROGRESS_PROPERTY };
	IExecutionRequest[] requests = findExecutionRequestsByTserResult(projectArea,
		tserResultH, property);
	int progress = 0;

	for (IExecutionRequest request : requests) {
	    progress = progress + request.getProgress();
	}

	IRepositoryItemService rService = (IRepositoryItemService) getService(IRepositoryItemService.class);
	IExecutionResultGroup ergElements = (IExecutionResultGroup) rService.fetchItem(tserResultH,
		IExecutionResultGroup.ELEMENT_PROFILE);
	if (ergElements.getElements().size() > 0 && progress > 0) {
	    progress = progress / ergElements.getElements().size();
	}

	return progress;
    }

}
