package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.rest.ICountSearchRestService;
import com.ibm.rqm.configmanagement.util.GlobalToLocalConfigurationResolver;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IVariableName;
import com.ibm.rqm.execution.common.IVariableNameHandle;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Test Case Execution Record REST service.
 * 
 */
public class TestcaseExecutionRecordRestService extends
		ExecutionArtifactRestCommon implements 
		ITestcaseExecutionRecordRestService, ExecutionConstants {

	private ITestcaseExecutionRecordService getTestcaseExecutionRecordService(){
		return (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
	}
	
	public IDataQuery getPointSearchQueryWithResult(ICountSearchRestService.CountSearchParamWrapper pagingParams, ArrayList<Object> queryParamList) throws TeamRepositoryException {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
		// Only records that already have a current result are counted here; the "without result"
		// variants take the complement, so the two queries together cover every record once.
		filterPredicate = filterPredicate._and(model.currentResult()._isNull()._not());
		IProjectAreaHandle pa = null;
		// An empty or missing process area leaves pa null, so the count field is looked up without
		// a project area. A non-empty value must be a valid UUID string or UUID.valueOf fails.
		if (pagingParams.processArea != null && pagingParams.processArea.length()>0 ){
			pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(pagingParams.processArea), null);
		}
		ICountSearchService svc = getCountSearchService();
		IField countField = svc.getCountField(pagingParams.countField, pa);
		// When no count field resolves for the given name and project area, the query is returned
		// with no select, filter or grouping at all.
		if (countField != null){
			query.select(countField);
			// Selection order fixes the column order of each result row: group key first, then
			// passed, failed, blocked, inconclusive, attempted, weight, perm-failed, deferred,
			// then the distinct record count. Callers reading rows by index depend on this order.
			query.select(query.sum(model.currentResult().pointsPassed()));
			query.select(query.sum(model.currentResult().pointsFailed()));
			query.select(query.sum(model.currentResult().pointsBlocked()));
			query.select(query.sum(model.currentResult().pointsInconclusive()));
			query.select(query.sum(model.currentResult().pointsAttempted()));
			query.select(query.sum(model.currentResult().weight()));
			query.select(query.sum(model.currentResult().pointsPermFailed()));
			query.select(query.sum(model.currentResult().pointsDeferred()));
			query.select(query.countDistinct(model.itemId()));
			query.filter(filterPredicate);
			query.groupBy(countField);
		}
		return query;
	}

	public IDataQuery getPointSearchQueryWithoutResult(ICountSearchRestService.CountSearchParamWrapper pagingParams, ArrayList<Object> queryParamList) throws TeamRepositoryException {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
		// Records with no current result have no result points to sum, so only the record's own
		// weight and the distinct record count are selected.
		filterPredicate = filterPredicate._and(model.currentResult()._isNull());
		IProjectAreaHandle pa = null;
		if (pagingParams.processArea != null && pagingParams.processArea.length()>0 ){
			pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(pagingParams.processArea), null);
		}
		ICountSearchService svc = getCountSearchService();
		IField countField = svc.getCountField(pagingParams.countField, pa);
		if (countField != null){
			query.select(countField);
			query.select(query.sum(model.weight()));
			query.select(query.countDistinct(model.itemId()));
			query.filter(filterPredicate);
			query.groupBy(countField);
		}
		return query;
	}
	public IDataQuery getStepCountSearchQueryWithResult(ICountSearchRestService.CountSearchParamWrapper pagingParams, ArrayList<Object> queryParamList) throws TeamRepositoryException {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
		// Same split as the point queries: this variant counts only records that have a current
		// result.
		filterPredicate = filterPredicate._and(model.currentResult()._isNull()._not());
		IProjectAreaHandle pa = null;
		if (pagingParams.processArea != null && pagingParams.processArea.length()>0 ){
			pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(pagingParams.processArea), null);
		}
		ICountSearchService svc = getCountSearchService();
		IField countField = svc.getCountField(pagingParams.countField, pa);
		if (countField != null){
			query.select(countField);
			query.select(query.sum(model.currentResult().scriptStepCountPassed()));
			query.select(query.sum(model.currentResult().scriptStepCountFailed()));
			query.select(query.sum(model.currentResult().scriptStepCountBlocked()));
			query.select(query.sum(model.currentResult().scriptStepCountInconclusive()));
			query.select(query.sum(model.currentResult().scriptStepCountAttempted()));
			query.select(query.sum(model.currentResult().scriptStepCount()));
			query.select(query.sum(model.currentResult().scriptStepCountPermFailed()));
			query.select(query.sum(model.currentResult().scriptStepCountDeferred()));
			query.select(query.countDistinct(model.itemId()));
			query.filter(filterPredicate);
			query.groupBy(countField);
		}
		return query;
	}

	public IDataQuery getStepCountSearchQueryWithoutResult(ICountSearchRestService.CountSearchParamWrapper pagingParams, ArrayList<Object> queryParamList) throws TeamRepositoryException {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
		filterPredicate = filterPredicate._and(model.currentResult()._isNull());
		IProjectAreaHandle pa = null;
		if (pagingParams.processArea != null && pagingParams.processArea.length()>0 ){
			pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(pagingParams.processArea), null);
		}
		ICountSearchService svc = getCountSearchService();
		IField countField = svc.getCountField(pagingParams.countField, pa);
		if (countField != null){
			query.select(countField);
			// With no result there are no executed step counts, so the step total comes from the
			// record's default versioned script instead.
			query.select(query.sum(model.vDefaultScript().scriptStepCount()));
			query.select(query.countDistinct(model.itemId()));
			query.filter(filterPredicate);
			query.groupBy(countField);
		}
		return query;
	}

	/**
	 * Reruns a previous test case execution
	 * @param params the params
	 * @throws TeamRepositoryException
	 */
	public ExecutionDTO postReRunTestCaseResultDTO(ParamsTestCaseResultReRun params) throws TeamRepositoryException{
		// ensure result item id is set
		if (! RestUtils.isParameterSet(params.resultItemId)){
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new String[]{"resultItemId"}));
		}
		IRepositoryItemService rSvc= (IRepositoryItemService)getService(IRepositoryItemService.class);
		IAdapterRequestService requestSvc= (IAdapterRequestService)getService(IAdapterRequestService.class);
		IExecutionResult result = (IExecutionResult) rSvc.fetchItem(IExecutionResult.ITEM_TYPE.createItemHandle(UUID.valueOf(params.resultItemId), null), null);
		IExecutionRequest request = null;
		// A failed request lookup is ignored on purpose; request stays null and the channel and
		// variables are then taken from the result itself.
		try{
			request = requestSvc.findRequestByTERResult(result);
		}catch (Exception em){
			
		}
		// The project area handle is read through the result's process area, so a result owned by
		// a team area still reruns in its project area.
		IProjectAreaHandle project = ProcessAreaRepository.make(rSvc).readProjectAreaProperty(result.getProcessArea());
		ParametersPostExecute postParams = new ParametersPostExecute();
		postParams.projectArea = project.getItemId().getUuidValue();
		IVersionedExecutionScriptHandle vScriptH =result.getVScript();
		IVersionedExecutionScript vScript =null;
		//verify the script is set and not archived or purged
		if(vScriptH!=null){
			try{
				vScript=(IVersionedExecutionScript) rSvc.fetchItem(vScriptH, null);
			}catch(ItemNotFoundException nfe){
				throw new TeamRepositoryException(Messages.getClientString("ExecutionTaskRestService.23"));
			}
			if(!vScript.isArchived() && !vScript.isPurged()){
				postParams.scriptItemid = vScriptH.getItemId();

			}else{
				throw new TeamRepositoryException(Messages.getClientString("ExecutionTaskRestService.23"));
			}
		}else{
			throw new TeamRepositoryException(Messages.getClientString("SCRIPTLESSEXECUTION_NOT_SUPPORTED"));
		}
		//verify the previous build record
		if(result.getBuildRecord()!=null){
		postParams.buildRecordItemId = result.getBuildRecord().getItemId();
		}
		ChannelHandle channel = null;
		// The channel of the original request wins; without a request, the first channel recorded
		// on the result is used, and none is set when that list is null or empty.
		if (request != null){
			channel = request.getChannel();
		} else {
			List<ChannelHandle> channels = result.getChannels();
			if (channels != null && channels.size() > 0){
				channel = channels.get(0);
			}
		}
		// verify the channel
		if (channel != null){  
			postParams.channelId = channel.getItemId();
		}
		//verify execution work item
		postParams.ewiItemId = result.getExecutionRecord().getItemId();
		//verify selection adapter
		if (null!=params.selectedAdapter) {
				postParams.adapterItemId = params.selectedAdapter;
		}
		//verify reservation time
		if (params.reservationTime != null){
			postParams.resWindowMin = params.reservationTime;
		}
		//execution variables (environments included)
				
		Map<String, String> variableMap = new HashMap<String, String>();
		// Without a request, variables come from the result: first its variable map, then the
		// execution variable names stored as extensions keyed by the name's UUID. A later entry
		// with the same name overwrites an earlier one, and null values are skipped.
		if (request == null){
			Map<String, IVariableValue> varMap = result.getVariableMap();
			Set<String> variables = varMap.keySet();
			for (String variableName : variables) {
				IVariableValue value = varMap.get(variableName);
				if (value != null){
					variableMap.put(variableName,value.getValue());
				}
			}
			List<IVariableNameHandle> execVarNames = result.getExecutionVariableNames();
			if (execVarNames != null){

				for (IVariableNameHandle varNameH : execVarNames) {
					IVariableName varName = (( IExecutionResultService)getService( IExecutionResultService.class)).fetchVariableName(varNameH);
					String value = result.getMediumStringExtension(varNameH.getItemId().getUuidValue());
					if (value != null){
						variableMap.put(varName.getName(), value);
					}
				}
			}
			
		} else {
			// With a request, only the request's variable map is used and the result's variables
			// are ignored.
			Map<String,IVariableValue> variables = request.getVariableMap();
			Set<String> keys = variables.keySet();
			if (keys != null){
				for (String key : keys) {
					IVariableValue value = variables.get(key);
					if (value != null){
						variableMap.put(key, value.getValue());
					}
				}
			}
		}
		if (variableMap != null){
			Set<String> variables = variableMap.keySet();
			if (variables != null){
				JSONArray ja = new JSONArray();
				for (String variable : variables) {
					boolean found = false;
					// Built-in variables are left out of the posted JSON, so only user variables
					// travel with the rerun. For example, a map with one built-in and two user
					// variables yields a two-element array.
					for (String builtInVar : ExecutionRestServiceUtil.BUILTINVARIABLES) {
						if (builtInVar.equals(variable)){
							found = true;
							break;
						}
					}
					if (!found){
						String value = variableMap.get(variable);
						JSONObject asJSON = new JSONObject();
						asJSON.put("name", variable);
						// String.valueOf keeps the JSON value a string, though null values were
						// already skipped when the map was filled.
						asJSON.put("value", String.valueOf(value));
						ja.add(asJSON);
					}
				}

				String executionVariable = ja.toString();
				// An empty map still produces "[]", which passes this check, so variableJson is
				// then set to an empty array rather than left unset.
				if(RestUtils.isParameterSet(executionVariable)){
					postParams.variableJson=executionVariable;
				}
			}
		}
		// run again with the current user as owner
		postParams.owner = getAuthenticatedContributor().getItemId().getUuidValue();
		ExecutionDTO dto = postExecuteDTO(postParams);
		return dto;
	}

@Override
public ExecutionDTO postExecuteDTO(final ParametersPostExecute params)
		throws TeamRepositoryException {
	IProjectAreaHandle pa = null;
	// A project area UUID takes precedence over an alias; when neither is set pa stays null and is
	// still passed to the configuration resolver.
	if (RestUtils.isParameterSet(params.projectArea)){
		pa = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectArea, null);
	} else if (RestUtils.isParameterSet(params.projectAreaAlias)){
		IProjectAliasService asvc = (IProjectAliasService) getService(IProjectAliasService.class);
		pa = asvc.getProjectAreaByAlias(params.projectAreaAlias);
	}

	GlobalToLocalConfigurationResolver resolver = new GlobalToLocalConfigurationResolver(this, pa);
	// The local configuration must be resolved into the service context before the execution runs,
	// so that doPostExecuteDTO sees the right configuration.
	resolver.resolveAndSetLocalInTeamServiceContextWithWrappedException();

	return (ExecutionDTO) ((IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class)) 
			.runWithActiveSubcomponentUUID(new Callable<ExecutionDTO>() {
		public ExecutionDTO call() throws Exception {
			return doPostExecuteDTO(params);
		}
	}, params.componentUUID);
}


}
