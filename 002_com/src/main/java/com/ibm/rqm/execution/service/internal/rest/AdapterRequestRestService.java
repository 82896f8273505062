/*
 * Serves the REST operations for execution requests that test tool adapters pick up and report on:
 * lookup by id, external id, adapter, type or state; creation and update; logging adapter
 * responses; conversion to DTOs; and building paged-search predicates. Creates and updates enter
 * through postCreateRequest, which resolves or builds the request, checks the client's state id,
 * runs inside the request's configuration, asserts permission and retries modifyRequest on stale
 * data. modifyRequest applies the parameters to a working copy and saves it. Completion handlers
 * are notified when progress first reaches 100 or the state first becomes cancelled, and batch DTO
 * conversion shares one per-call cache of result-group data.
 */
package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedConfigurationRestService;
import com.ibm.rational.test.lm.common.IReservationRestService;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.ReservationHandle;
import com.ibm.rational.test.lm.common.rest.dto.ReservationSummaryDTO;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rational.test.lm.service.ICatalogUpdateService;
import com.ibm.rational.test.lm.service.IScrudService;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.IDraftContainerService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.draft.common.IDraftContainer;
import com.ibm.rqm.draft.common.IDraftContainerHandle;
import com.ibm.rqm.execution.common.IAdapterResponse;
import com.ibm.rqm.execution.common.IExecutionCompletedEventHandler;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionTask;
import com.ibm.rqm.execution.common.IExecutionTaskHandle;
import com.ibm.rqm.execution.common.IInstruction;
import com.ibm.rqm.execution.common.IMessage;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.IToolAdapterHealth;
import com.ibm.rqm.execution.common.model.InstructionType;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IToolAdapterRegistrationService;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService;
import com.ibm.rqm.execution.common.web.rest.dto.AdapterRequestDTO;
import com.ibm.rqm.execution.common.web.rest.dto.AdapterResponseDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutedOnDeploymentDTO;
import com.ibm.rqm.execution.common.web.rest.dto.MessageDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.internal.ExecutionCompletedHandlerRegistry;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.executionframework.common.model.AdapterCapability;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.internal.registry.AdapterCapabilityTypeRegistry;
import com.ibm.rqm.planning.common.internal.registry.AdapterRequestStateTypeRegistry;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestSuiteQueryService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.DatapoolRecordSelectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionPropertyDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.VariableMapEntryDTO;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactRestCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.workitem.common.internal.model.DefaultModel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The class holds no fields, so each call looks its services up again through the inherited
 * getService helper, and no state carries over between REST calls.
 */
@SuppressWarnings("restriction")
public class AdapterRequestRestService extends TestArtifactRestCommon implements IAdapterRequestRestService
{
	
	/**
	 * Chooses one lookup by testing parameter combinations in a fixed order: numeric request id
	 * first, then external id, then adapter item id with or without type and state, then adapter
	 * external id, then request type alone, else every request in the project area. Example:
	 * selectedAdapterId set, requestType null and state set selects
	 * findRequestBySelectedAdapterIdState. A combination matched by no branch, such as type,
	 * adapter item id and state together, reaches the final else and returns every request.
	 */
	@Override
	public IExecutionRequest[] getRequest(ParamsSearchRequest params) throws TeamRepositoryException {
		
		// The project area is required by every lookup below, so a missing id fails before any
		// query runs.
		if (!RestUtils.isParameterSet(params.projectAreaItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("ExecutionFramework.PROJECT_AREA_NOT_PROVIDED"));
		}
		
		IProjectAreaHandle projectArea = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectAreaItemId);

        // Single lookups by id return an empty array instead of null when nothing matches, so
        // getRequestDTO and toDTO can loop over the result without a null check.
        if (params.requestId != null) {
            IExecutionRequest request = getExecutionService().findRequestById(params.requestId, projectArea);
            
            if (request != null) {
                return new IExecutionRequest[] { request };
            }
            
            return new IExecutionRequest[0];
        } else if (RestUtils.isParameterSet(params.externalId)) {
        	IExecutionRequest request = getExecutionService().findRequestByExternalId(params.externalId, projectArea);
        	 if (request != null) {
                 return new IExecutionRequest[] { request };
             }
            return new IExecutionRequest[0];
        } else if (params.requestType != null && params.selectedAdapterId != null && !RestUtils.isParameterSet(params.state)) {
            // The adapter handle is built straight from the id without fetching the adapter, so
            // the service query receives it as given.
            IToolAdapterHandle adapterH = (IToolAdapterHandle) IToolAdapter.ITEM_TYPE.createItemHandle(params.selectedAdapterId,null);
            // The numeric or string request type is turned into a registry type, and the service
            // is queried by that type's name rather than by the raw parameter.
            SimpleExtensionType stateT =AdapterCapabilityTypeRegistry.getInstance().getTypeById(String.valueOf(params.requestType));
            return getExecutionService().findRequestByRequestTypeSelectedAdapterId(stateT.getName(), adapterH, projectArea);
        } else if (params.requestType == null && params.selectedAdapterId != null && !RestUtils.isParameterSet(params.state)) {
            IToolAdapterHandle adapterH = (IToolAdapterHandle) IToolAdapter.ITEM_TYPE.createItemHandle(params.selectedAdapterId,null);
            return getExecutionService().findRequestBySelectedAdapterId(adapterH, projectArea);
        } else if (params.requestType == null && params.selectedAdapterId != null && RestUtils.isParameterSet(params.state)) {
            IToolAdapterHandle adapterH = (IToolAdapterHandle) IToolAdapter.ITEM_TYPE.createItemHandle(params.selectedAdapterId, null);
            return getExecutionService().findRequestBySelectedAdapterIdState(adapterH, params.state, projectArea);
        } else if (params.requestType != null && params.selectedAdapterId == null && params.selectedAdapterExternalId != null && params.selectedAdapterExternalId.length()>0 && !RestUtils.isParameterSet(params.state)) {
            // The adapter external id is resolved through the registration service; when several
            // adapters match, only the first one returned is used for the query.
            IToolAdapter[] toolAdapters = getToolAdapterService().getRegisteredToolAdapter(0,params.selectedAdapterExternalId,null,null,null,null,projectArea);
            if(toolAdapters!=null && toolAdapters.length>0){
                SimpleExtensionType stateT = AdapterCapabilityTypeRegistry.getInstance().getTypeById(String.valueOf(params.requestType));
                return getExecutionService().findRequestByRequestTypeSelectedAdapterId(stateT.getName(), toolAdapters[0], projectArea);
            }
            return new IExecutionRequest[0];
        } else if (params.requestType == null && params.selectedAdapterId == null && RestUtils.isParameterSet(params.selectedAdapterExternalId) && !RestUtils.isParameterSet(params.state)) {
            IToolAdapter[] toolAdapters = getToolAdapterService().getRegisteredToolAdapter(0,params.selectedAdapterExternalId,null,null,null,null,projectArea);
            if(toolAdapters!=null && toolAdapters.length>0){
                // With onlyNotTaken the query is narrowed to requests whose taken flag is false,
                // which leaves out those already claimed.
                if (params.onlyNotTaken) {
                    return getExecutionService().findRequestBySelectedAdapterIdAndIsTaken(toolAdapters[0], false, projectArea);
                }
                else {
                    return getExecutionService().findRequestBySelectedAdapterId(toolAdapters[0], projectArea);
                }
            }
        } else if (params.requestType != null && params.selectedAdapterId == null && !RestUtils.isParameterSet(params.selectedAdapterExternalId) && !RestUtils.isParameterSet(params.state)) {
            // Request type alone, with no adapter and no state, filters the whole project area by
            // the type's registry name.
            SimpleExtensionType stateT = AdapterCapabilityTypeRegistry.getInstance().getTypeById(String.valueOf(params.requestType));
            return getExecutionService().findRequestByRequestType(stateT.getName(), projectArea);
        } else {
            return getExecutionService().findAllRequest(projectArea);
        }
		
        // Reached from the adapter-external-id branch above when no adapter matches that id, so
        // such a call returns every request in the project area instead of an empty array.
        return getExecutionService().findAllRequest(projectArea);
    }

	/**
	 * Creates a request when isNew is set, otherwise updates one found by item id, numeric id or
	 * external id, tried in that order. The update itself runs in a Callable under the request's
	 * configuration: permission is asserted, modifyRequest is applied with a retry on stale data,
	 * and completion handlers are notified when the change finishes or cancels the request.
	 */
	@Override
	public IExecutionRequest postCreateRequest(final ParamsPostRequest paramsRequest) throws TeamRepositoryException {
		if (getLog().isTraceEnabled()) {
			getLog().trace(
					"ENTRY:" + AdapterRequestRestService.class
							+ "postCreateRequest(" + paramsRequest + ")");
		}

		IExecutionRequest requestToSave = null;
		// Progress as it was before this update; it stays 0 for new requests and is compared later
		// to detect the first crossing of 100.
		int currentProgress = 0;

		if (!RestUtils.isParameterSet(paramsRequest.projectAreaItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("ExecutionFramework.PROJECT_AREA_NOT_PROVIDED"));
		}
		
		IRepositoryItemService rSvc = getItemService();
	
		IProjectAreaHandle  projectArea = (IProjectAreaHandle)getItemHandle(IProjectArea.ITEM_TYPE, paramsRequest.projectAreaItemId);
		// A new request starts in the nottaken state, with the caller as creator and owner, an
		// optional channel, and the configuration of the current service context.
		if (paramsRequest.isNew) {
			requestToSave = (IExecutionRequest) IExecutionRequest.ITEM_TYPE.createItem();
			requestToSave.setState("com.ibm.rqm.executionframework.common.requeststate.nottaken");
			requestToSave.setProjectArea(projectArea);
			requestToSave.setCreator(getAuthenticatedContributor());
			requestToSave.setCreationDate(new Timestamp(System.currentTimeMillis()));
			requestToSave.setOwner(getAuthenticatedContributor());
			if (paramsRequest.channelId != null) {
				requestToSave.setChannel((ChannelHandle)ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(paramsRequest.channelId, null));
			}

			IConfigurationHandle configurationHandle = getTeamServiceContext()
					.getConfiguration();
			requestToSave.setConfiguration(configurationHandle);
		} else if (paramsRequest.itemId != null) {
			IExecutionRequestHandle requestH = (IExecutionRequestHandle) IExecutionRequest.ITEM_TYPE.createItemHandle(paramsRequest.itemId, null);
			requestToSave = (IExecutionRequest) rSvc.fetchItem(requestH, null);
			// Progress is read from the stored item before any change, so notification can tell a
			// fresh completion from a repeated one.
			currentProgress = requestToSave.getProgress();
		} else if (paramsRequest.id != null) {
			requestToSave = getExecutionService().findRequestById(paramsRequest.id, projectArea);
			currentProgress = requestToSave.getProgress();
		} else if(paramsRequest.externalId != null){
			requestToSave = getExecutionService().findRequestByExternalId(paramsRequest.externalId, projectArea);
			currentProgress = requestToSave.getProgress();			
		} else {
			// Without isNew and with none of item id, numeric id or external id there is nothing
			// to update, so the call is rejected here.
			throw new TeamRepositoryException("itemId or id is required to update execution request");
		}

		// Final copies are needed because the anonymous Callable below can only capture final or
		// effectively final locals.
		final int previousProgress = currentProgress;
		final IExecutionRequest request = requestToSave;
		// Optimistic concurrency check for updates: when the client sends a state id that differs
		// from the stored one, a StaleDataException carrying the current state id is thrown before
		// any change is made. New requests and calls without a state id skip the check.
		if (!paramsRequest.isNew && paramsRequest.stateId != null && !paramsRequest.stateId.equals(CommonUtils.resolveStateId(requestToSave, rSvc))) {
			throw new StaleDataException(CommonUtils.resolveStateIdValue(requestToSave, rSvc));
		}

		IConfigurationHandle configurationHandle = requestToSave.getConfiguration();

		// A request that has no configuration is given the project's primordial stream; the value
		// is set on a working copy, which is then made immutable again.
		if (configurationHandle == null) {
			configurationHandle = ((IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class)).getPrimordialStream(projectArea);
			requestToSave = (IExecutionRequest) requestToSave.getWorkingCopy();
			requestToSave.setConfiguration(configurationHandle);
			requestToSave.makeImmutable();
		}

		// The configuration, stored or defaulted, is fetched completely because
		// runWithActiveConfiguration needs the item, not just its handle.
		IConfiguration configuration = (IConfiguration) rSvc.fetchItem(configurationHandle,IRepositoryItemService.COMPLETE);

		return runWithActiveConfiguration(new Callable<IExecutionRequest>() {
			public IExecutionRequest call() throws Exception {
				String previousState = null;
				IExecutionRequest requestReturn = request;
				ITeamAreaHandle teamArea = null;
				ITestcaseExecutionRecord ter = null;
				// The execution record comes from ewiItemId when given, or from the stored request
				// on update; if it belongs to a team area, permission is checked against that team
				// area instead of the project area.
				if (RestUtils.isParameterSet(paramsRequest.ewiItemId)) {
					ITestcaseExecutionRecordHandle terH = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(
							UUID.valueOf(paramsRequest.ewiItemId), null);
					ter = (ITestcaseExecutionRecord) rSvc.fetchItem(terH, null);
				} else if(!paramsRequest.isNew && requestReturn.getTer() != null){
					ter = (ITestcaseExecutionRecord) rSvc.fetchItem(requestReturn.getTer(), null);	
				}
				if (ter != null && ProcessUtil.isTeamArea(rSvc, ter.getProcessArea().getItemId())) {
					teamArea = (ITeamAreaHandle) ter.getProcessArea();
				} 
				// The action passed to the fallback permission check is create for new requests
				// and edit for updates.
				assertRequestPermission(projectArea, teamArea, paramsRequest.isNew ? "create" : "edit");
				
				previousState = requestReturn.getState();
				
				// Retry loop: a StaleDataException without a client state id means a concurrent
				// save happened, so the latest copy is fetched and the same parameters are applied
				// again. With a state id the client asked for a strict check, so the exception is
				// rethrown. Repository errors are logged and replaced by a client-facing message.
				boolean done = false;
				do {
					try {
						requestReturn = modifyRequest(requestReturn, paramsRequest, projectArea);
						done = true;
					} catch (StaleDataException sde) {
						if (paramsRequest.stateId != null) {
							throw sde;
						}
						requestReturn = (IExecutionRequest) rSvc.fetchItem(requestReturn, null);
					} catch (InternalRepositoryException ire) {
						getLog().error(ire.getMessage());
						throw new TeamRepositoryException(Messages.getClientString("ExecutionFramework.FAILED_TO_SAVE_EXECUTION_REQUEST_FOR_REPO_ERROR"));
					}
				} while (!done);

				boolean shouldNotify = false;
				// Notification fires when progress reaches 100 or more from any earlier value
				// other than 100. Example: previous 40, new 100 notifies; previous 100, new 100
				// does not, so a resent final report causes no second notification.
				shouldNotify = (previousProgress != 100 && requestReturn.getProgress() >= 100);
				if (!shouldNotify) {
					// Otherwise a state that newly contains cancelled also notifies; a missing
					// previous state counts as not cancelled.
					shouldNotify = requestReturn.getState().contains("cancelled") && (previousState == null || !previousState.contains("cancelled"));
				}
				if (shouldNotify) {
					notifyExecutionCompleted(requestReturn);
				}
				if (getLog().isTraceEnabled()) {
					getLog().warn("ENTRY:" + AdapterRequestRestService.class + "postCreateRequest(" + paramsRequest + ")");
				}

				return requestReturn;
			}
		}, configuration);
	}
	/**
	 * Fills the request's variable map for a new EXECUTE request. It resolves the script, test
	 * case, test suite, result group and adapter machine from the parameters, merges their
	 * variables into the map, lays the suite variable JSON over them, then removes and recomputes
	 * the built-in variables. It reads everything from the parameters, so modifyRequest can call
	 * it before it stores the record and script handles on the request.
	 */
	private void setupVariableMap(IRepositoryItemService rSvc, IExecutionScriptService scriptSvc,
									IExecutionRequest request, IToolAdapter adapter,
									ParamsPostRequest paramsRequest) throws TeamRepositoryException {
		
		Map<String, IVariableValue> requestMap = request.getVariableMap();

		IExecutionScript script = null;
		ITestCase testCase = null;
		ITestSuite testSuite = null;
		ITestSuiteExecutionRecord tser = null;
		IExecutionResultGroup erg = null;
		LabResource machine = null;
		int executionOrder = 0;
		
		// Resolve ExecutionScript
		if (RestUtils.isParameterSet(paramsRequest.scriptItemId)) {
			// The script is fetched with only the variable map, name, id, built-in flag and
			// artifact-variable properties, which is what variable population and the built-in
			// values need.
			IVersionedExecutionScriptHandle vScriptH = (IVersionedExecutionScriptHandle) 
				 IVersionedExecutionScript.ITEM_TYPE.createItemHandle(UUID.valueOf(paramsRequest.scriptItemId), null);
			IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptH, null);
			script = scriptSvc.getExecutionScriptByProperty(vScript, 
						 new String[] {IExecutionScript.VARIABLE_MAP_PROPERTY, IExecutionScript.NAME_PROPERTY, IExecutionScript.ID_PROPERTY,"includeBuiltInVars",IExecutionScript.ARTIFACT_EXECUTION_VARIABLE_PROPERTY});
		}
		
		// Resolve Testcase if ter exists
		ITestcaseExecutionRecord ter = null;
		if (RestUtils.isParameterSet(paramsRequest.ewiItemId)) {
			ITestcaseExecutionRecordHandle terH = (ITestcaseExecutionRecordHandle) 
				 ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(UUID.valueOf(paramsRequest.ewiItemId), null);
			
			// The execution record is fetched with its built-in-variable profile, and the test
			// case is reached through the record's versioned handle to read its variable maps.
			ter = (ITestcaseExecutionRecord) rSvc.fetchItem(terH, ITestcaseExecutionRecord.BUILTIN_VAR_PROFILE);
			IVersionedTestCase vTestcase = (IVersionedTestCase) rSvc.fetchItem(ter.getTestCase(), 
																				new String[]{ITestCase.TEST_CASE_PROPERTY});
			testCase = (ITestCase) rSvc.fetchItem(vTestcase.getTestCase(), 
						 new String[] {ITestCase.VARIABLE_MAP_PROPERTY, ITestCase.ARTIFACT_EXECUTION_VARIABLE_PROPERTY});
		}
		
		// Resolve Testsuite if tser exists
		int numberOfTestCases = 0;
		if (RestUtils.isParameterSet(paramsRequest.tserItemId)) {
			ITestSuiteExecutionRecordHandle tserH = (ITestSuiteExecutionRecordHandle) 
				 ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(UUID.valueOf(paramsRequest.tserItemId), null);
			tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserH, new String[] {ITestSuiteExecutionRecord.VERSIONED_SUITE_PROPERTY, ITestSuiteExecutionRecord.NAME_PROPERTY, ITestSuiteExecutionRecord.ID_PROPERTY});
			
			ITestSuiteQueryService suiteSvc = (ITestSuiteQueryService) getService(ITestSuiteQueryService.class);
			testSuite = suiteSvc.getTestSuiteRevision(tser.getVSuite(), 
													  new String[] {ITestSuite.VARIABLE_MAP_PROPERTY, ITestSuite.ARTIFACT_EXECUTION_VARIABLE_PROPERTY});
			
			if (RestUtils.isParameterSet(paramsRequest.index)) {
				// The execution order is one-based: index 0 gives order 1. It stays 0 when there
				// is no suite record or no index, and it only feeds the built-in variables.
				executionOrder = paramsRequest.index+1;
			}
		}
		
		// Resolve Execution result group
		if (RestUtils.isParameterSet(paramsRequest.resultGroupItemId)) {
			IExecutionResultGroupHandle ergh = (IExecutionResultGroupHandle) 
				 IExecutionResultGroup.ITEM_TYPE.createItemHandle(UUID.valueOf(paramsRequest.resultGroupItemId), null);
			erg = (IExecutionResultGroup) rSvc.fetchItem(ergh, null);
			// The number of test cases is the element count of the result group, and stays 0 when
			// no group is given.
			numberOfTestCases = erg.getElements().size();			
		}
		
		// Resolve Machine
		if (adapter != null && adapter.getMachine() != null) {
			// The machine is looked up only when the adapter exists and has one; otherwise null
			// goes into the built-in variables.
			machine = (LabResource) rSvc.fetchItem(adapter.getMachine(), null);
		}
		
		// Populate the map from the script, test case and test suite
		ExecutionVariableUtil.populateVariableMap(requestMap, script, testCase, testSuite, null, rSvc);
		
		if (paramsRequest.suiteVariableJson != null) {
			// Suite variables from the client are merged after the script, test case and suite
			// values, so their entries are written over those already in the map.
			ExecutionVariableUtil.fromJsonToVariableMap(false, requestMap, paramsRequest.suiteVariableJson);
		}
		
		// The configuration id reaches the built-in variables only when the project has PLE
		// enabled; otherwise null is passed even if the request has a configuration.
		boolean isPLEEnabled = ((ISettingsService)getService(ISettingsService.class)).isPLEEnabledInProject(request.getProjectArea());
		String configurationItemId = null;
		if(isPLEEnabled){
			IConfigurationHandle config = request.getConfiguration();
			if(config != null){
				configurationItemId = config.getItemId().getUuidValue();
			}
		}
		
		ISavedConfigurationRestService configSvc = (ISavedConfigurationRestService)getService(ISavedConfigurationRestService.class);
		ICatalogUpdateService catSvc = (ICatalogUpdateService) getService(ICatalogUpdateService.class);
		IQueryService querySvc = (IQueryService)getService(IQueryService.class);
		IProjectAliasService aliasSvc = (IProjectAliasService)getService(IProjectAliasService.class);
		IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(IBuildDefinitionService.class);
		
        /* Remove the old builtin vars so that they are recomputed below. */
		
		for(String builtInVar : ExecutionRestServiceUtil.BUILTINVARIABLES){
			// Built-in names are removed first so the values computed below are not merged with
			// stale ones left from an earlier population.
			requestMap.remove(builtInVar);			
		}	

		// The freshly computed built-in values are passed as the extra map argument, with no
		// script, test case or suite, so only those values are merged in.
		ExecutionVariableUtil.populateVariableMap(requestMap, null, null, null, 
												  ExecutionRestServiceUtil.getBuiltinVariables(rSvc, configSvc, catSvc, querySvc, aliasSvc, buildDefSvc, script, ter, 
																							   tser, request.getBuildRecord(), getAuthenticatedContributor(), 
																							   machine, configurationItemId,executionOrder,numberOfTestCases), 
												  null);	
}
	/**
	 * Applies the parameters to a working copy of the request and saves it, returning the saved
	 * item. Steps run in a fixed order: type, name and external id; adapter; build; properties and
	 * response; creation-only setup for EXECUTE requests; result group and result; draft script;
	 * scrap flag; variables; progress, taken and state; owner; save; and finally automation links,
	 * which need the saved request.
	 */
	private IExecutionRequest modifyRequest(IExecutionRequest request, final ParamsPostRequest paramsRequest, IProjectAreaHandle projectArea)
			throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		// All edits go to a working copy; the item returned by save at the end replaces it and is
		// what callers see.
		request = (IExecutionRequest) request.getWorkingCopy();
		
		// A new request without a type becomes EXECUTE; an existing request keeps its stored type
		// when none is sent.
		if (paramsRequest.requestType != null) {
			request.setRequestType(paramsRequest.requestType);
		} else if(paramsRequest.isNew) {
			request.setRequestType("EXECUTE");
		}
		
		if (RestUtils.isParameterSet(paramsRequest.name)) {
			request.setName(Util.trimToSmallString(paramsRequest.name));
		}
		
		// The external id can be set only at creation; on update the parameter is ignored here and
		// serves only as a lookup key.
		if(paramsRequest.isNew && RestUtils.isParameterSet(paramsRequest.externalId)){
			request.setExternalId(paramsRequest.externalId);
		}
		
		IToolAdapter adapter = null;
		// The adapter is taken by item id, fetched completely, or found by external id.
		// validateAndSetAdapter decides whether it may replace the current adapter, and the
		// fetched adapter also supplies the machine for setupVariableMap.
		if (paramsRequest.selectedAdapterId != null) {
			IToolAdapterHandle adapterH = (IToolAdapterHandle) IToolAdapter.ITEM_TYPE.createItemHandle(paramsRequest.selectedAdapterId, null);
			adapter = (IToolAdapter) rSvc.fetchItem(adapterH, IRepositoryItemService.COMPLETE);
			validateAndSetAdapter(rSvc, request, adapterH);
		}else if(RestUtils.isParameterSet(paramsRequest.selectedAdapterExternalId)){
			adapter = getToolAdapterService().findToolAdapterByExternalId(paramsRequest.selectedAdapterExternalId, projectArea);
			validateAndSetAdapter(rSvc, request, adapter);
		}
				
		if(paramsRequest.buildRecordItemId != null) {
			IBuildRecordHandle buildRecHandle = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE.createItemHandle(paramsRequest.buildRecordItemId, null); 
			request.setBuildRecord(buildRecHandle);
		}
		
		if (RestUtils.isParameterSet(paramsRequest.propsJsonString)) {
			// Properties from JSON are merged into the request's list by key, so a name already
			// present gets its value and type replaced instead of a duplicate entry.
			updatePropertiesFromJSON(request,request.getPropertiesMap(),JSONUtil.toJSONArray(paramsRequest.propsJsonString));
		}
		
		// A response given as JSON takes precedence over one given as a DTO; an empty response
		// helper is created first when the request has none.
		if (RestUtils.isParameterSet(paramsRequest.responseJsonString)) {
			if (request.getResponse() == null) {
				request.setResponse((IAdapterResponse) IAdapterResponse.HELPER_TYPE.createHelper());
			}
			updateResponseFromJSONbject(request.getRequestType(), paramsRequest.responseJsonString, request.getResponse());
		}else if(paramsRequest.responseDTO != null ){ //updating response from dto
			updateResponseFromResponseDTO(request, paramsRequest.responseDTO);
		}
		
		// This setup runs only when an EXECUTE request is created; updates skip it, so script,
		// record and share-prefix data are fixed at creation.
		if (request.getRequestType().equals("EXECUTE")
				&& paramsRequest.isNew) {
			
			
			// The client's index is stored both as index and as execution order, and the DTOs
			// later report the execution order.
			request.setIndex(paramsRequest.index);
			request.setExecutionOrder(paramsRequest.index);
			String sharePrefix = null;
			// The share prefix comes from the request properties just merged; if the key appears
			// more than once, the last one wins.
			for(IPropertyEntry propertyEntry : request.getPropertiesMap()){
				String propName = propertyEntry.getKey();
				if("sharePrefix".equals(propName)){
					sharePrefix = propertyEntry.getValue();
				}
			}

			IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
			// Variables are set up before the record and script handles are stored on the request,
			// which works because setupVariableMap reads its ids from the parameters.
			setupVariableMap(rSvc, scriptSvc, request, adapter, paramsRequest);
			
			if (RestUtils.isParameterSet(paramsRequest.tserItemId)) {
				ITestSuiteExecutionRecordHandle tserH = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(
						 UUID.valueOf(paramsRequest.tserItemId), null);
				request.setTser(tserH);
			}
			ITestPhaseHandle phaseH = null;
			IVersionedTestPlanHandle vPlanH = null;
			if (RestUtils.isParameterSet(paramsRequest.ewiItemId)) {
				ITestcaseExecutionRecordHandle terH = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(
						 UUID.valueOf(paramsRequest.ewiItemId), null);
				request.setTer(terH);
				ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) rSvc.fetchItem(terH, null);
				if (!RestUtils.isParameterSet(paramsRequest.name)) {
					// A new request with no name gets one built from a message template and the
					// execution record's name.
					request.setName(Util.trimToSmallString(Messages.getClientString("AdapterRequestRestService.2", new Object[] {ter.getName()})));
				}	
				vPlanH = ter.getTestPlan();
				phaseH = ter.getPhase();
			}
			
			if (RestUtils.isParameterSet(paramsRequest.scriptItemId)) {
				IVersionedExecutionScriptHandle vScriptH = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(UUID.valueOf(paramsRequest.scriptItemId), null);
				request.setVScript(vScriptH);

				IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptH, null);
				
				
				
				IExecutionScript script = scriptSvc.getExecutionScript(vScript);

				String testPlanId= null;
				String milestoneItemId= null;
				String scriptResolvedSharePrefix = null;
				// Only remote scripts supply input parameters, resource paths, the managed flag,
				// their own share prefix and the testPlanId and milestoneItemId properties; for
				// other script types these stay null.
				if (script instanceof IRemoteExecutionScript) {
					IRemoteExecutionScript remScript = (IRemoteExecutionScript) script;
					request.getInputParameters().putAll(remScript.getInputParameters());
					//try to refresh the shareprefix
					
					scriptResolvedSharePrefix = remScript.getSharePrefix();
					request.setResourceRelativePath(remScript.getRelativePath());
					request.setManagedByAdapter(remScript.isManagedByAdapter());
					request.setResourceFullPath(remScript.getFullPath());
					List<IPropertyEntry> scriptProps = remScript.getProperties();
					for(IPropertyEntry propertyEntry :scriptProps){
						if("testPlanId".equals(propertyEntry.getKey())){
							testPlanId = propertyEntry.getValue();
						}else if("milestoneItemId".equals(propertyEntry.getKey())){
							milestoneItemId = propertyEntry.getValue();
						}
					}
				}
				
				
				// Picks the share prefix three ways: both tokens replaced when the record has a
				// plan and phase and the script has both properties; plan replaced and milestone
				// cut when only the plan data exists; else the script's own prefix. Example:
				// prefix Share/($Test-Plan)/($Test-Milestone), plan P1, phase M2 gives
				// Share/P1/M2.
				if(vPlanH != null && phaseH != null && RestUtils.isParameterSet(sharePrefix) && RestUtils.isParameterSet(testPlanId) && RestUtils.isParameterSet(milestoneItemId)){
					//substitute test plan, test milestone
					IVersionedTestPlan vPlan = (IVersionedTestPlan)rSvc.fetchItem(vPlanH, null);
					ITestPlan plan = (ITestPlan)rSvc.fetchItem(vPlan.getTestPlan(), new String[]{ITestPlan.NAME_PROPERTY});
					String planName = plan.getName();
					ITestPhase phase = (ITestPhase)rSvc.fetchItem(phaseH, IRepositoryItemService.COMPLETE);
					ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(ISnapshotMapService.class);
					String phaseName = TestPhaseUtil.getTestPhaseName(rSvc, snapshotMapSvc, vPlan, phase);
					// replaceAll treats its first argument as a regular expression, so the
					// parentheses and dollar sign of the tokens are escaped to match them
					// literally.
					sharePrefix = sharePrefix.replaceAll("\\("+"\\$Test-Plan"+"\\)", planName);
					sharePrefix = sharePrefix.replaceAll("\\("+"\\$Test-Milestone"+"\\)", phaseName);
					request.setResourceSharePrefix(sharePrefix);
				}else if(vPlanH != null && RestUtils.isParameterSet(sharePrefix) && RestUtils.isParameterSet(testPlanId)){
					//substitute test plan, drop test milestone
					IVersionedTestPlan vPlan = (IVersionedTestPlan)rSvc.fetchItem(vPlanH, null);
					ITestPlan plan = (ITestPlan)rSvc.fetchItem(vPlan.getTestPlan(), new String[]{ITestPlan.NAME_PROPERTY});
					String planName = plan.getName();
					sharePrefix = sharePrefix.replaceAll("\\("+"\\$Test-Plan"+"\\)", planName);
					// Example: Share/P1/($Test-Milestone) has the token at index 9, so
					// substring(0, 8) gives Share/P1, dropping the separator before it. A token at
					// index 0 or 1 is not cut, and the replaceAll below removes any token still
					// left.
					int indexOfSep = sharePrefix.indexOf("($Test-Milestone)");
					if(indexOfSep > 1 ){
						sharePrefix = sharePrefix.substring(0, indexOfSep-1);
					}
					sharePrefix = sharePrefix.replaceAll("\\("+"\\$Test-Milestone"+"\\)", "");
					request.setResourceSharePrefix(sharePrefix);
				}else{//just use the sharePrefix from the script for resolving the share
					// This is also reached for non-remote scripts, where the resolved prefix is
					// null.
					request.setResourceSharePrefix(scriptResolvedSharePrefix);
				}
				
			} else {
				// Without a script the resource path, share prefix and managed flag come straight
				// from the parameters.
				request.setResourceFullPath(paramsRequest.resourceFullPath);	
				request.setResourceRelativePath(paramsRequest.resourceRelativePath);					
				request.setResourceSharePrefix(paramsRequest.resourceSharePrefix);	
				request.setManagedByAdapter(paramsRequest.managedByAdapter);
			}

			if (paramsRequest.executionTaskId != null) {
				IExecutionTaskHandle eTaskH = (IExecutionTaskHandle) IExecutionTask.ITEM_TYPE.createItemHandle(paramsRequest.executionTaskId, null);
				request.setExecutionTask(eTaskH);
			}
			
			if (paramsRequest.reservationUUID != null) {
				ReservationHandle reservationH = (ReservationHandle) ModeledItemTypes.RESERVATION_ITEM_TYPE.createItemHandle(paramsRequest.reservationUUID, null);
				request.setReservation(reservationH);
			}
		}
		
		// Linking a result group works on both new and existing requests; when the stored script
		// includes built-in variables, the group's web id and name are added to the variable map.
		if (RestUtils.isParameterSet(paramsRequest.resultGroupItemId)) {
			IExecutionResultGroupHandle resultGroupHandle = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(UUID.valueOf(paramsRequest.resultGroupItemId), null);
			request.setTserResult(resultGroupHandle);

			// The script comes from the handle stored on the request, so on update it is the
			// script chosen at creation.
			if (request.getVScript() != null) {
				IVersionedExecutionScriptHandle vScriptH = (IVersionedExecutionScriptHandle) request.getVScript();
				IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptH, null);
				IExecutionScript script = ((IExecutionScriptService) getService(IExecutionScriptService.class)).getExecutionScript(vScript);
				
				if ((script != null) && (script.isIncludeBuiltInVars())) {
					IExecutionResultGroup result = (IExecutionResultGroup) rSvc.fetchItem(resultGroupHandle, null);
					Map<String, IVariableValue> requestMap = request.getVariableMap();
					Map<String, IVariableValue> suiteResultVariableMap = new HashMap<String,IVariableValue>();
					suiteResultVariableMap.put("RQM_TESTSUITE_RESULT_WEBID", ExecutionRestServiceUtil.newVarValue(String.valueOf(result.getId())));
					suiteResultVariableMap.put("RQM_TESTSUITE_RESULT_NAME", ExecutionRestServiceUtil.newVarValue(String.valueOf(result.getName())));
					ExecutionVariableUtil.populateVariableMap(requestMap, null, null, null, suiteResultVariableMap, null);
				}
			}
		}

		// Linking a test case result also adds its web id and name as variables when the script
		// includes built-ins, copies the request's channel onto the result, and may add a build
		// link, saving the result if any of these changed it.
		if (RestUtils.isParameterSet(paramsRequest.resultItemId)) {
			IExecutionResultHandle resultHandle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(
					 UUID.valueOf(paramsRequest.resultItemId), null);
			request.setTerResult(resultHandle);

			IExecutionResult result = (IExecutionResult) rSvc.fetchItem(resultHandle, null);

			if (request.getVScript() != null) {
				IVersionedExecutionScriptHandle vScriptH = (IVersionedExecutionScriptHandle) request.getVScript();
				IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptH, null);
				IExecutionScript script = ((IExecutionScriptService) getService(IExecutionScriptService.class)).getExecutionScript(vScript);
				
				if ((script != null) && (script.isIncludeBuiltInVars())) {
					Map<String, IVariableValue> variableMap = new HashMap<String, IVariableValue>();
					variableMap.put("RQM_TESTCASE_RESULT_WEBID", ExecutionRestServiceUtil.newVarValue(String.valueOf(result.getId())));
					variableMap.put("RQM_TESTCASE_RESULT_NAME", ExecutionRestServiceUtil.newVarValue(String.valueOf(result.getName())));

					Map<String, IVariableValue> requestMap = request.getVariableMap();
					ExecutionVariableUtil.populateVariableMap(requestMap, null, null, null, variableMap, null);
				}
			}
			
			if (request.getChannel() != null) {
				List<ChannelHandle> channels = result.getChannels();
				// The request's channel is copied only onto a result with no channels, so channels
				// already on the result are kept.
				if ((channels == null) || (channels.size() == 0)) {
					result = (IExecutionResult) result.getWorkingCopy();
					result.getChannels().add(request.getChannel());
				}
			}
			
			IBuildRecordHandle buildRecH = request.getBuildRecord();
			if(buildRecH != null) {
				ILinkService linkService = (ILinkService) getService(ILinkService.class);
				List<ILink> existingLinks = Util.findLinksFrom("com.ibm.rqm.execution.linktype.executedonbuild", result, linkService);
				// A build link is added only when the result has neither a build record nor an
				// executed-on-build link, so repeated updates do not stack links; the result is
				// saved right after.
				if(result.getBuildRecord() == null && existingLinks.isEmpty()) {
					result = (IExecutionResult) result.getWorkingCopy();
					IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
					IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);
					IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(IBuildDefinitionService.class);
					ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(
							request.getProjectArea(), rSvc, buildRecH, result, auditService, internalOslcSvc, linkService, buildDefSvc, false);
					result = ((IExecutionResultService) getService(IExecutionResultService.class)).save(result);
				}
			}
			
			// Covers a result changed only by the channel copy, which has not been saved yet by
			// the build branch.
			if ((result != null) && (result.isWorkingCopy())) {
				result = ((IExecutionResultService) getService(IExecutionResultService.class)).save(result);
			}
	
		}
		
		// usedDraftScript deletes the attached draft and clears the reference. Otherwise a draft
		// external id attaches that draft, and an unknown id is only logged, leaving the request
		// without a draft.
		if (paramsRequest.usedDraftScript) {
			IDraftContainerHandle draftH = request.getDraftScript();
			if (draftH != null) {
				IDraftContainerService draftSvc = (IDraftContainerService) getService(IDraftContainerService.class);
				draftSvc.deleteDraft(draftH);
				request.setDraftScript(null);
			}
		} else if (RestUtils.isParameterSet(paramsRequest.draftScriptId)) {
			IDraftContainerService draftSvc = (IDraftContainerService) getService(IDraftContainerService.class);
			IDraftContainer draft = draftSvc.getDraftByExternalId(paramsRequest.draftScriptId);
			if (draft != null) {
				request.setDraftScript(draft);
			} else {
				getLog().error("Could not find draft script with id" + paramsRequest.draftScriptId + 
								" to associated with request" + request.getId());
			}
		}
		
		if (paramsRequest.scrap != null) {
			request.setScrapable(paramsRequest.scrap);
		}

		if (paramsRequest.projectVariableJson != null) {
			// Project variables are applied first, then variableJson, or variableProperties when
			// no variableJson is sent. The first argument is true only for an existing request
			// without appendVariableMap, and false for new requests or in append mode.
			ExecutionVariableUtil.fromJsonToVariableMap(!paramsRequest.isNew && !paramsRequest.appendVariableMap, request.getVariableMap(), paramsRequest.projectVariableJson);
		}
		if (paramsRequest.variableJson != null) {
			ExecutionVariableUtil.fromJsonToVariableMap(!paramsRequest.isNew && !paramsRequest.appendVariableMap, request.getVariableMap(), paramsRequest.variableJson);
		} else if (RestUtils.isParameterSet(paramsRequest.variableProperties)) {
			ExecutionVariableUtil.fromJsonToVariableMap(!paramsRequest.isNew && !paramsRequest.appendVariableMap, request.getVariableMap(), paramsRequest.variableProperties);
		}
		
		if (paramsRequest.progress != null) {
			request.setProgress(paramsRequest.progress);
		}
		// Whether the request is cancelled is read once here; a cancelled request then ignores
		// both the taken-driven state changes and an explicit state parameter below.
		boolean isCancelledRequest = request.getState() == null? false : request.getState().equalsIgnoreCase("com.ibm.rqm.executionframework.common.requeststate.cancelled");
		if (paramsRequest.isTaken != null) {
			request.setTaken(paramsRequest.isTaken);
			// The taken flag moves the state only when no explicit state is sent: taken true turns
			// nottaken into taken, and taken false fills in nottaken only when the state is empty.
			// Other states are left as they are.
			if (!isCancelledRequest && !RestUtils.isParameterSet(paramsRequest.state)) {
				if (paramsRequest.isTaken){
					if("com.ibm.rqm.executionframework.common.requeststate.nottaken".equals(request.getState())){
						request.setState("com.ibm.rqm.executionframework.common.requeststate.taken");
					}
				}else if(!RestUtils.isParameterSet(request.getState())){
					request.setState("com.ibm.rqm.executionframework.common.requeststate.nottaken");
				}
			}
		}

		if (!isCancelledRequest && RestUtils.isParameterSet(paramsRequest.state)) {
			// The state parameter is resolved through the request-state registry and the
			// registry's id is stored, so the stored value is the registry's spelling of the
			// state.
			SimpleExtensionType requestState = AdapterRequestStateTypeRegistry.getInstance().getTypeById(paramsRequest.state);
			request.setState(requestState.getId());

			// On cancellation a CANCEL instruction with this request's numeric id is posted to the
			// selected adapter's registration, if that adapter still exists; an
			// ItemNotFoundException from the post is swallowed so the state change is still saved.
			if (paramsRequest.state.equalsIgnoreCase("com.ibm.rqm.executionframework.common.requeststate.cancelled")) {
				IToolAdapterHandle adapterH = request.getSelectedAdapter();
				if (adapterH != null && rSvc.itemExists(adapterH)) {
					IToolAdapterRegistrationRestService.ParamsPostAdapterRegistry toolParam = new IToolAdapterRegistrationRestService.ParamsPostAdapterRegistry();
					toolParam.projectAreaItemId = paramsRequest.projectAreaItemId;
					toolParam.isNew = false;
					toolParam.uuid = request.getSelectedAdapter().getItemId();
					IInstruction cancelInstruction = (IInstruction) IInstruction.HELPER_TYPE.createHelper();
					cancelInstruction.setInstructionType(InstructionType.CANCEL_LITERAL.getName());
					cancelInstruction.setRequestId(String.valueOf(request.getId()));
					toolParam.instructions = new IInstruction[] { cancelInstruction }; 
					IToolAdapterRegistrationRestService adapterRegistryRestSvc = (IToolAdapterRegistrationRestService)getService(IToolAdapterRegistrationRestService.class);
					try{
						adapterRegistryRestSvc.postRegister(toolParam);
					}catch(ItemNotFoundException e){
						// ignored
					}
				}
			}
		}
        // An owner parameter wins; otherwise a request without an owner gets the null contributor,
        // so the DTO code can resolve an owner.
        if (RestUtils.isParameterSet(paramsRequest.ownerId)) {
            request.setOwner((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(paramsRequest.ownerId, null));
        }
        else if (request.getOwner() == null) {
            request.setOwner((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
        }
		// Saving returns the stored item, which replaces the working copy and has the id and item
		// handle the automation links use.
		request = getExecutionService().save(request);
		
		// Automation result links are read only at creation, and each one added also goes into an
		// audit event.
		if (paramsRequest.isNew && RestUtils.isParameterSet(paramsRequest.autoResultsJson)) {
			addAutomationLinksFromJSON(request, JSONUtil.toJSONArray(paramsRequest.autoResultsJson));
		}

		return request;
	}
	
	/**
	 * Appends the DTO's messages and properties to the request's response, creating the response
	 * when absent. Unlike the JSON path, properties are appended without merging by key, so a
	 * repeated name gives a second entry. Data, when set, is stored as text/plain content.
	 */
	private void updateResponseFromResponseDTO(IExecutionRequest request,AdapterResponseDTO responseDTO) throws TeamRepositoryException{
		
		IAdapterResponse response =	request.getResponse();
		if(response == null){
			response = (IAdapterResponse) IAdapterResponse.HELPER_TYPE.createHelper();
			request.setResponse(response);
		}
		
		List<IMessage> messages = request.getResponse().getMessages();
		// Message and property lists arrive untyped, so each element is cast to its DTO type.
		for(Object object :  responseDTO.getMessages()){
			MessageDTO messageDto = (MessageDTO)object;
			IMessage messageObject = (IMessage) IMessage.HELPER_TYPE.createHelper();
			messageObject.setStatusCode(messageDto.getStatusCode());
			messageObject.setMessage(messageDto.getMessage());			
			messages.add(messageObject);		
		}
		List<IPropertyEntry> properties = request.getResponse().getProperties();
		for(Object object :  responseDTO.getProperties()){
			ExecutionPropertyDTO propertyDto = 	(ExecutionPropertyDTO)object;
			IPropertyEntry prop = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
			prop.setKey(propertyDto.getPropertyName());
			prop.setValue(propertyDto.getPropertyValue());
			prop.setPropertyType(propertyDto.getPropertyType());
			properties.add(prop);

		}
		
		if (RestUtils.isParameterSet(responseDTO.getData())) {
			request.getResponse().setData(createIContent(responseDTO.getData(),"text/plain"));
		}
		
	}

	/**
	 * Returns the logged response of the request with the given numeric id in the project area,
	 * read through the request service.
	 */
	@Override
	public IAdapterResponse getResponse(ParamsGetResponse paramsGetResponse) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(paramsGetResponse.projectAreaItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("ExecutionFramework.PROJECT_AREA_NOT_PROVIDED"));
		}
		IProjectAreaHandle  projectArea = (IProjectAreaHandle)getItemHandle(IProjectArea.ITEM_TYPE, paramsGetResponse.projectAreaItemId);
		IExecutionRequestHandle request = getExecutionService().findRequestById(paramsGetResponse.requestId, projectArea);
		return getExecutionService().getLoggedResponse(request, projectArea);
	}

	/**
	 * Logs an adapter's status report on a request found by numeric id or by item id with a state
	 * id. Permission is checked against the record's team area when it has one. The message, text
	 * data, status code and progress go to logStatus, completion handlers are notified when
	 * progress first reaches 100, and the updated request is returned as a DTO.
	 */
	@Override
	public AdapterRequestDTO postResponse(ParamsPostResponse paramsResponse) throws TeamRepositoryException {
		
		if (!RestUtils.isParameterSet(paramsResponse.projectAreaItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("ExecutionFramework.PROJECT_AREA_NOT_PROVIDED"));
		}
		
		IProjectAreaHandle  projectArea = (IProjectAreaHandle)getItemHandle(IProjectArea.ITEM_TYPE, paramsResponse.projectAreaItemId);
		IExecutionRequest request = null;
		int previousProgress = 0;

		if (paramsResponse.requestId != null) {
			request = getExecutionService().findRequestById(Integer.valueOf(paramsResponse.requestId), projectArea);
			if (request != null) {
				previousProgress = request.getProgress();
			}
		} else if (paramsResponse.requestItemId != null) {
			// The client's state id goes into the handle together with the item id.
			IExecutionRequestHandle requestH = (IExecutionRequestHandle) getItemHandle(IExecutionRequest.ITEM_TYPE, paramsResponse.requestItemId, paramsResponse.stateId);
			request = (IExecutionRequest) getItemService().fetchItem(requestH, null);
			previousProgress = request.getProgress();
		}
		
		ITeamArea teamArea = null;
		if (request.getTer() != null) {
			ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) getItemService().fetchItem(request.getTer(), null);	
			IProcessArea terProcess = (IProcessArea) getItemService().fetchItem(ter.getProcessArea(), null);
			if (terProcess instanceof ITeamArea) {
				teamArea = (ITeamArea) terProcess;
			}
		}
		
		assertRequestPermission(projectArea, teamArea, "edit");
		
		
				
		// logStatus returns the updated request, whose progress is compared with the value read
		// before the call.
		IExecutionRequest req = getExecutionService().logStatus(request, paramsResponse.message, createIContent(paramsResponse.data, "text/plain"), 
				paramsResponse.statusCode, paramsResponse.progress, projectArea);
				if (RestUtils.isParameterSet(paramsResponse.projectAreaItemId)) {
					// Same completion rule as postCreateRequest: progress reaching 100 or more
					// from any value other than 100 notifies the handlers once; cancellation is
					// not checked here.
					if (previousProgress != 100 && req.getProgress() >= 100) {
						notifyExecutionCompleted(req);
					}
				}
		// No suite cache is passed because a single request is converted.
		return requestToDTO(req, paramsResponse, null, (IScrudService)getService(IScrudService.class));
	}
	
	@Override
	public Long getServerTime() throws TeamRepositoryException {
		// The server's current time in milliseconds since the epoch, which clients can compare
		// with their own clocks.
		return System.currentTimeMillis();
	}

	@Override
	public AdapterRequestDTO[] getRequestDTO(ParamsSearchRequest params) throws TeamRepositoryException {
		// Runs the same lookup as getRequest and converts the matches with the search parameters
		// as DTO options.
		return toDTO(getRequest(params), params);
	}
	
	@Override
	public AdapterRequestDTO postCreateRequestDTO(ParamsPostRequest paramsRequest) throws TeamRepositoryException {
		// The DTO is built from the saved request that postCreateRequest returns, with the create
		// parameters serving as DTO options.
		IScrudService scrudSvc = (IScrudService)getService(IScrudService.class);
		return requestToDTO(postCreateRequest(paramsRequest), paramsRequest, null, scrudSvc);
	}
	
	/**
	 * Per-batch cache entry for one result group: the group fetched with id, state and pausing,
	 * and the suite progress, which stays null unless the first request converted for that group
	 * asked for progress.
	 */
	static final class SuiteExecutionInfo {
		Integer progress;
		IExecutionResultGroup ergIdStatePausing;
		boolean pausing;
	}
	
	/**
	 * One cache map serves the whole batch, so requests sharing a result group fetch it and
	 * compute suite progress once; the map is cleared before returning.
	 */
	@Override
	public AdapterRequestDTO[] toDTO(IExecutionRequest[] requests, ParamsToRequestDTO dtoParam) throws TeamRepositoryException {
		
		Map<UUID, SuiteExecutionInfo> suiteProgressMap = new HashMap<UUID, SuiteExecutionInfo>();
		List<AdapterRequestDTO> dtos = new ArrayList<AdapterRequestDTO>();
		IScrudService scrudSvc = (IScrudService)getService(IScrudService.class);
		for (int i = 0; i < requests.length; i++) {
			dtos.add(requestToDTO(requests[i], dtoParam, suiteProgressMap, scrudSvc));
		}
		suiteProgressMap.clear();
		return dtos.toArray(new AdapterRequestDTO[dtos.size()]);
	}
	
	/**
	 * Fills the basic fields on every call. With resolveAdapter it adds adapter, machine, health,
	 * resource and response data, and with resolveContributor creator and owner. Unless the DTO is
	 * minimal, populateRequestDTO adds the linked artifacts inside the request's configuration. A
	 * null option object means default options.
	 */
	private AdapterRequestDTO requestToDTO(IExecutionRequest request, ParamsToRequestDTO dtoParam, Map<UUID, SuiteExecutionInfo> suiteProgressMap, IScrudService scrudSvc) throws TeamRepositoryException {
		if (dtoParam == null) {
			dtoParam = new ParamsToRequestDTO();
		}
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		AdapterRequestDTO dto = RestFactory.eINSTANCE.createAdapterRequestDTO();
		dto.setId(request.getId());
		dto.setIndex(request.getExecutionOrder());
		dto.setStateId(CommonUtils.resolveStateIdValue(request, rSvc));
		if (request.modified() != null) {
			// A request whose modified() is null reports the current time as its modification
			// time.
			dto.setModified(Long.toString(request.modified().getTime()));
		} else {
			dto.setModified(Long.toString(System.currentTimeMillis()));
		}
		dto.setProgress(request.getProgress());
		dto.setRequestType(request.getRequestType());
		SimpleExtensionType requestState = AdapterRequestStateTypeRegistry.getInstance().getTypeById(request.getState());
		dto.setState(requestState);
		dto.getPropertiesMap().addAll(propertiesToDTO(request.getPropertiesMap()));
		dto.setInternalId(request.getItemId());
		dto.setItemId(request.getItemId());
		dto.setTaken(request.isTaken());

		if (dtoParam.resolveAdapter) {
			IToolAdapterHandle adapterH = request.getSelectedAdapter();
			// Adapter details are added only when the adapter still exists; health is derived from
			// the current time, the polling interval and the last heartbeat.
			if (adapterH != null && rSvc.itemExists(adapterH)) {
				dto.setSelectedAdapterId(adapterH.getItemId());
				IToolAdapter adapter = (IToolAdapter)rSvc.fetchItem(adapterH, null);
				dto.setMachine(ExecutionRestServiceUtil.getMachineHostNameByAdapter(rSvc, scrudSvc, adapter));
				if (adapter.getMachine() != null) {
					dto.setMachineItemId(adapter.getMachine().getItemId().getUuidValue());
				}

				IToolAdapterHealth health = (IToolAdapterHealth) rSvc.fetchItem(adapter.getHealth(), null);
				dto.setHealth(ExecutionRestServiceUtil.getAdapterHealth(System.currentTimeMillis(), adapter.getPollingInterval(), health.getLastHeartBeat()));
			}

			dto.setManagedByAdapter(request.isManagedByAdapter());
			dto.setResourceFullPath(request.getResourceFullPath());
			dto.setResourceRelativePath(request.getResourceRelativePath());
			dto.setResourceSharePrefix(request.getResourceSharePrefix());
			
			dto.setResourceSharePrefix(dto.getResourceSharePrefix());
			
			IAdapterResponse response = request.getResponse();
			if (response != null) {
				dto.setResponse(responseToDTO(response));
			}
		}
		
		if (dtoParam.resolveContributor) {
			IContributorHandle handle = request.getCreator();
			if(handle != null)
				dto.setCreator(ContributorDTOManager.getInstance().getContributorDTO((IContributor) getItemService().fetchItem(handle, null)));
			// A request without an owner is shown with the null contributor, so an owner DTO is
			// always produced when contributors are resolved.
			IItemHandle ownerH = request.getOwner() != null ? request.getOwner() : IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
			IContributor owner = (IContributor) rSvc.fetchItem(ownerH, null);
			dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
		}	
		

		if (!dtoParam.isMinimalDTO) {
			IConfigurationHandle configH = request.getConfiguration();
			// Requests without a configuration are populated directly; otherwise the fetches in
			// populateRequestDTO run with the request's configuration active.
			if (configH == null) {
				populateRequestDTO(request, dtoParam, suiteProgressMap, scrudSvc, dto);				
			} else {
				IConfiguration configuration = (IConfiguration) rSvc.fetchItem(configH,null);
				
				// dtoParam is reassigned above, so it is not effectively final and must be copied
				// before the anonymous class can capture it.
				final ParamsToRequestDTO param = dtoParam;
				runWithActiveConfiguration(new Callable<IItem>() {
					public IItem call() throws Exception {
						populateRequestDTO(request, param, suiteProgressMap, scrudSvc, dto);
						return null;
					}
				}, configuration);				
			}		
		}
		
		return dto;
	}

	/**
	 * Adds the linked artifacts to the DTO: execution record with plan, phase, test case and
	 * configuration; result and its state; result group with its state and suite progress; script
	 * with its snapshot and datapool data; draft; suite record; variables; build;
	 * executed-on-deployment links; channel; and configuration. Deleted items mostly leave their
	 * fields blank instead of failing the conversion.
	 */
	private AdapterRequestDTO populateRequestDTO(IExecutionRequest request, ParamsToRequestDTO dtoParam, Map<UUID, SuiteExecutionInfo> suiteProgressMap, IScrudService scrudSvc, AdapterRequestDTO dto) throws TeamRepositoryException {

		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ITestcaseExecutionRecordHandle terH = request.getTer();
		IVersionedTestCaseHandle testCaseHandle = null;
		
		if (terH != null) {
			// The record's item id is set even if it was deleted; its details are read only when
			// it still exists.
			dto.setEwiItemId(terH.getItemId().getUuidValue());
			if (rSvc.itemExists(terH)) {
				ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) rSvc.fetchItem(terH, null);	
				
				IProcessArea processArea = (IProcessArea) rSvc.fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);
				if (processArea instanceof ITeamArea) {
					dto.setEwiTeamArea(processArea.getItemId().getUuidValue());
				}

				dto.setTerName(ter.getName());
				int uniqueIdForName =  ((IExecutionResultService)getService(IExecutionResultService.class))
				.processUniqueId(processArea.getProjectArea(), IExecutionResult.ITEM_TYPE.getName(), ter.getName());
				// processUniqueId returns -1 when there is no unique id, and then the field is
				// left unset.
				if(uniqueIdForName != -1){
					dto.setUniqueIdForResultName(uniqueIdForName);
				}
				
				dto.setEwiId(ter.getId());
				
				IVersionedTestPlanHandle testPlanHandle = ter.getTestPlan();
				if (testPlanHandle != null) {
					IVersionedTestPlan versionedTestPlan = (IVersionedTestPlan) rSvc.fetchItem(testPlanHandle, null);
					dto.setTestPlanVersionableItemId(versionedTestPlan.getItemId());
					ITestPlan testPlan = (ITestPlan) rSvc.fetchItem(versionedTestPlan.getTestPlan(), new String[] {ITestPlan.NAME_PROPERTY, ITestPlan.ID_PROPERTY});
					dto.setTestPlan(testPlan.getName());
					dto.setTestPlanItemId(testPlan.getItemId());
					dto.setTestPlanId(testPlan.getId());
				
					ITestPhaseHandle phaseHandle = ter.getPhase();
					if (phaseHandle != null && rSvc.itemExists(phaseHandle)) {
						ITestPhase testPhase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(ter,rSvc);
						
						ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(ISnapshotMapService.class);
						dto.setTestPhase(TestPhaseUtil.getTestPhaseName(rSvc, snapshotMapSvc, versionedTestPlan, testPhase));
					}
				}
				
				testCaseHandle = ter.getTestCase();
				IVersionedTestCase versionedTestCase = (IVersionedTestCase) rSvc.fetchItem(testCaseHandle, null);
				dto.setTestCaseVersionableItemId(versionedTestCase.getItemId());
				ITestCase testCase = (ITestCase) rSvc.fetchItem(versionedTestCase.getTestCase(), new String[] {ITestCase.NAME_PROPERTY, ITestCase.ID_PROPERTY});
				dto.setTestCaseName(testCase.getName());
				dto.setTestCaseItemId(testCase.getItemId());
				dto.setTestCaseId(testCase.getId());
				AssetConfigurationHandle configH = ter.getConfiguration();
				if (configH != null) {
					dto.setConfigId(configH.getItemId().getUuidValue());
					dto.setConfiguration(ExecutionRestServiceUtil.getConfigurationName(rSvc, configH));
				}
			}
		}

		IExecutionResultHandle resultH = request.getTerResult();
		if (resultH != null) {
			IExecutionResult result = null;
			try {
				// A result that was deleted raises ItemNotFoundException, which is swallowed so
				// the DTO still carries the test case part.
				result = (IExecutionResult) rSvc.fetchItem(resultH, null);
			} catch(ItemNotFoundException e) {
				// This request is pointing to a result that no longer exists.  Just return the test case part of this dto
				// instead of failing.
			}
			if (result != null) {
				dto.setResultItemId(resultH.getItemId().getUuidValue());
				dto.setResultStateItemId(result.getStateId().getUuidValue());
				IExecutionResultState resultState = (IExecutionResultState) rSvc.fetchItem(result.getState(), null);
				dto.setResultResultStateId(resultState.getId());
				dto.setResultResultStateName(ExecutionResultUtil.getResultStateDisplayName(resultState));
			}
		}

		IExecutionResultGroupHandle ergH = request.getTserResult();
		if (ergH != null) {
			dto.setResultGroupItemId(ergH.getItemId().getUuidValue());
			SuiteExecutionInfo suiteExecutionInfo = null;
			// With a cache the first request seen for a group fetches id, state and pausing and,
			// if requested, the suite progress; later requests reuse that entry. Without a cache
			// only id and state are fetched, so pausing is not set.
			if (suiteProgressMap != null) {
				suiteExecutionInfo = suiteProgressMap.get(ergH.getItemId());
				if (suiteExecutionInfo == null) {
					suiteExecutionInfo = new SuiteExecutionInfo();
					IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(ergH, new String[] {IExecutionResultGroup.ID_PROPERTY, IExecutionResultGroup.STATE_PROPERTY, IExecutionResultGroup.PAUSING_PROPERTY});
					suiteExecutionInfo.ergIdStatePausing = erg;
					if (dtoParam != null && dtoParam.resolveSuiteProgress) {
						IAdapterRequestService reqSvc = (IAdapterRequestService) getService(IAdapterRequestService.class);
						suiteExecutionInfo.progress = reqSvc.findSuiteExecutionProgress(request.getProjectArea(), ergH);
					}
				}				
				dto.setResultGroupId(suiteExecutionInfo.ergIdStatePausing.getId());
				dto.setResultGroupStateId(suiteExecutionInfo.ergIdStatePausing.getState());
				dto.setResultGroupPausing(suiteExecutionInfo.ergIdStatePausing.isPausing());
				if (suiteExecutionInfo.progress != null) {
					dto.setSuiteProgress(suiteExecutionInfo.progress);
				}
			} else {
				IExecutionResultGroup ergIdState = (IExecutionResultGroup) rSvc.fetchItem(ergH, new String[] {IExecutionResultGroup.ID_PROPERTY, IExecutionResultGroup.STATE_PROPERTY});
				dto.setResultGroupId(ergIdState.getId());
				dto.setResultGroupStateId(ergIdState.getState());
				
				if (dtoParam != null && dtoParam.resolveSuiteProgress) {
					IAdapterRequestService reqSvc = (IAdapterRequestService) getService(IAdapterRequestService.class);
					dto.setSuiteProgress(reqSvc.findSuiteExecutionProgress(request.getProjectArea(), ergH));
				}
			}
		}

		IVersionedExecutionScriptHandle vScriptH = request.getVScript();
		if (vScriptH != null) {
			dto.setScriptItemId(vScriptH.getItemId().getUuidValue());
			// Script details are read only when the versioned script still exists; a live snapshot
			// adds its revision and name, and a postfix is appended to the script name.
			if (rSvc.itemExists(vScriptH)) {
				IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptH, null);
				
				IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
				IExecutionScript script = scriptSvc.getExecutionScript(vScript);
				SimpleExtensionType scriptType = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
				dto.setScriptId(script.getId());
				dto.setScriptType(scriptType.getId());
				dto.setScriptTypeName(scriptType.getName());
				if (vScript.isSnapshot() && !vScript.isPurged()) {
					SnapshotInfo snapshotInfo = createSnapshotInfo(vScript);
					dto.setScriptRevision(String.valueOf(snapshotInfo.getRevision()));
					dto.setScriptSnapshotName(snapshotInfo.getName());
					dto.setScriptName(script.getName() + getSnapshotPostfixName(snapshotInfo));
				} else {
					dto.setScriptName(script.getName());
				}
				
				// Only manual scripts are checked for a linked datapool; the record selection is
				// added when the script has one for the request's test case.
				if (script instanceof IManualExecutionScript) {
		            ILinkServiceLibrary linkSvc = (ILinkServiceLibrary) ((ILinkService)getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);

	            	String datapoolItemId = PlanningRestUtil.getDatapoolItemIdFromTestScript(linkSvc, rSvc, script);
	                if(datapoolItemId != null){
	                	dto.setDatapoolItemId(datapoolItemId);
	                	DatapoolRecordSelectionDTO selectionDTO = PlanningRestUtil.getDataSelectionDTO(script, testCaseHandle, rSvc, linkSvc);
	                	if(selectionDTO != null){
	                		dto.setDatapoolRecordSelection(selectionDTO);
	                	}
	                }	
				}
			}
		}
		
		IDraftContainerHandle draftScriptH = request.getDraftScript();
		if(dtoParam.resolveDraftScript && draftScriptH != null) {
			IManualExecutionScriptRestService manualRestSvc = (IManualExecutionScriptRestService)getService(IManualExecutionScriptRestService.class);
			try {
				ExecutionScriptDTO draftDto = (ExecutionScriptDTO) manualRestSvc.getDraftItemDTO(request.getProjectArea(), null, draftScriptH.getItemId());
				
				dto.setDraftScript(draftDto);
			} catch (ItemNotFoundException e) {
				// A draft that cannot be found is logged at debug level and simply left off the
				// DTO.
				getLog().debug("Could not find draft script associated with request" + request.getId());
			}
		}
		
		ITestSuiteExecutionRecordHandle tserH = request.getTser();
		if (tserH != null) {
			dto.setTserItemId(tserH.getItemId().getUuidValue());
			// Only the suite record's name is fetched, which is all the DTO needs.
			ITestSuiteExecutionRecord tserName = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserH,new String[]{IExecutionRecord.NAME_PROPERTY});
			dto.setTserName(tserName.getName());
		}
		
		// The variable map is flattened into name and value entries, in the map's key order.
		Map<String, IVariableValue> varMap = request.getVariableMap();
		Set<String> variables = varMap.keySet();
		for(String variableName : variables) {
			IVariableValue value = varMap.get(variableName);
			VariableMapEntryDTO varDto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createVariableMapEntryDTO();
			
			varDto.setName(variableName);
			varDto.setValue(value.getValue());
			
			dto.getVariableMap().add(varDto);
		}
		
		IBuildRecordHandle buildH = request.getBuildRecord();
		if(buildH != null){
			dto.setBuildItemId(buildH.getItemId());
			IBuildRecord buildRecordName = (IBuildRecord) rSvc.fetchItem(buildH, new String[]{IBuildRecord.NAME_PROPERTY, IBuildRecord.ID_PROPERTY});
			dto.setBuildName(buildRecordName.getName());
			dto.setBuildId(buildRecordName.getId());
		}
		
		ILinkService linkSvc = (ILinkService) getService(ILinkService.class);
		// Executed-on-deployment links become URL and comment DTOs; each link target is cast to a
		// URI reference.
		Collection<ILink> executedOnLinks = Util.findLinksFrom("com.ibm.rqm.execution.linktype.executedondeploymentByTask", request, linkSvc);
		for( ILink executedOnLink : executedOnLinks) {
			IReference executedOnReference = executedOnLink.getTargetRef();
			
			ExecutedOnDeploymentDTO executedOnDepDto = RestFactory.eINSTANCE.createExecutedOnDeploymentDTO();
			IURIReference executedOnUriRef = (IURIReference) executedOnReference;
			
			Object href = executedOnUriRef.getURI();
			if (href != null) {
				executedOnDepDto.setUrl(href.toString());
			}
			
			Object summary = executedOnUriRef.getComment();
			if (summary != null) {
				executedOnDepDto.setComment(summary.toString());
			}
			
			dto.getLinkExecutedOnDeployment().add(executedOnDepDto);
		}
		
		if(request.getChannel() != null){
			Channel channel = (Channel) rSvc.fetchItem(request.getChannel(), null);
			// A deleted channel is left off the DTO, so neither its id nor its name is shown.
			if(!channel.isDeleted()){
				dto.setChannelId(request.getChannel().getItemId());
				dto.setChannelName(channel.getName());
			}				
		}
		
		IConfigurationHandle configH = request.getConfiguration();
		if(configH != null){
			dto.setConfigurationItemId(configH.getItemId());
			
			IConfiguration configuration = (IConfiguration) rSvc.fetchItem(configH, null);	
			dto.setConfigurationName(configuration.getName());
		}
		
		return dto;
	}


	/**
	 * Converts property entries one by one, keeping their order.
	 */
	private List<ExecutionPropertyDTO> propertiesToDTO(List<IPropertyEntry> properties) throws TeamRepositoryException {
		List<ExecutionPropertyDTO> dtos = new ArrayList<ExecutionPropertyDTO>();
		for (IPropertyEntry mapValue : properties) {
			dtos.add(propertyToDTO(mapValue.getKey(), mapValue.getPropertyType(), mapValue.getValue()));
		}
		return dtos;
	}

	/**
	 * Copies data, properties and messages into a DTO; data whose content is no longer stored
	 * raises ContentNotFound and is left out, while the other parts are still copied.
	 */
	private AdapterResponseDTO responseToDTO(IAdapterResponse response) throws TeamRepositoryException {
		AdapterResponseDTO dto = RestFactory.eINSTANCE.createAdapterResponseDTO();
		IContent content = response.getData();
		if (content != null) {
			try {				
				dto.setData(fromIContent(content));
			} catch (ContentNotFound e) {
				// no data, skip setting.
			}
		}
		List<IPropertyEntry> props = response.getProperties();
		if (props != null) {
			dto.getProperties().addAll(propertiesToDTO(props));
		}
		
		List<IMessage> messages = response.getMessages();
		if(messages != null){
			dto.getMessages().addAll(messagesToDTOs(messages));
		}
		
		return dto;
	}

	private List<MessageDTO> messagesToDTOs(List<IMessage> messages) throws TeamRepositoryException {
		List<MessageDTO>dtos = new ArrayList<MessageDTO>();
		for(IMessage message :messages){
			dtos.add(messageToDTO(message));
		}
		return dtos;
	}

	private MessageDTO messageToDTO(IMessage message) throws TeamRepositoryException {
		MessageDTO dto = RestFactory.eINSTANCE.createMessageDTO();
		dto.setMessage(message.getMessage());
		dto.setStatusCode(message.getStatusCode());
		return dto;
	}

	private ExecutionPropertyDTO propertyToDTO(String propertyName, String propertyType, String propertyValue) throws TeamRepositoryException {
		// Property DTOs come from the planning factory, unlike the request, response and message
		// DTOs from the execution factory.
		ExecutionPropertyDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createExecutionPropertyDTO();
		dto.setPropertyName(propertyName);
		dto.setPropertyType(propertyType);
		dto.setPropertyValue(propertyValue);
		return dto;
		
	}
	
	/**
	 * Builds DTOs for a list of request handles, with evenSmaller keyed by numeric request id as a
	 * string: no entry gives a full DTO from the complete item, true gives a slim DTO from the
	 * minimal profile, and false gives no DTO at all. Example: 12 mapped to true and 13 absent
	 * give a slim and a full DTO; 14 mapped to false is dropped, so the output can be shorter than
	 * the input.
	 */
	@Override
	public AdapterRequestDTO[] getMinimalRequestDTO(IExecutionRequestHandle[] requestHandles, Map<String, Boolean> evenSmaller) throws TeamRepositoryException {
		List<AdapterRequestDTO> dtos = new ArrayList<AdapterRequestDTO>();
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IScrudService scrudSvc = (IScrudService)getService(IScrudService.class);
		
		IItem[] requests = rSvc.fetchItems(requestHandles, IExecutionRequest.MINIMAL_PROFILE);
		for (int i = 0; i < requests.length; i++) {
			IExecutionRequest request = (IExecutionRequest)requests[i];

			if (request != null) {
				String id = Integer.valueOf(request.getId()).toString();
				if (evenSmaller.get(id) == null) {
					request = (IExecutionRequest) rSvc.fetchItem(request, IRepositoryItemService.COMPLETE);
					dtos.add(requestToDTO(request, null, null, scrudSvc));
				} else if (evenSmaller.get(id)) {
					AdapterRequestDTO reqDTO = RestFactory.eINSTANCE.createAdapterRequestDTO();
					reqDTO.setId(request.getId());
					reqDTO.setInternalId(request.getItemId());
					reqDTO.setItemId(request.getItemId());
					reqDTO.getPropertiesMap().addAll(propertiesToDTO(request.getPropertiesMap()));
					reqDTO.setProgress(request.getProgress());
					SimpleExtensionType stateType = AdapterRequestStateTypeRegistry.getInstance().getTypeById(request.getState());
					reqDTO.setState(stateType);
					Date mod = request.modified();
					if (mod == null) {
						mod = new Date(System.currentTimeMillis());				
					}
					// A null modification date is replaced by the current time, as in
					// requestToDTO.
					reqDTO.setModified(new Long(mod.getTime()).toString());	
					IExecutionResultHandle terResult = request.getTerResult();
					if(terResult != null) {
						reqDTO.setResultItemId(terResult.getItemId().getUuidValue());
					}
					IToolAdapterHandle adapterH = request.getSelectedAdapter();
					if(adapterH != null){
						IToolAdapter adapter = (IToolAdapter)rSvc.fetchItem(adapterH, null);
						reqDTO.setMachine(ExecutionRestServiceUtil.getMachineHostNameByAdapter(rSvc, scrudSvc, adapter));	
					}
					IExecutionResultHandle resultH = request.getTerResult();					
					if(resultH != null) {
						reqDTO.setResultItemId(resultH.getItemId().getUuidValue());
						// The result is fetched with only its state profile, which is enough to
						// resolve the state id and display name.
						IExecutionResult result = (IExecutionResult)rSvc.fetchItem(resultH,IExecutionResult.RESULT_STATE_PROFILE);
						IExecutionResultState resultState = (IExecutionResultState)rSvc.fetchItem(result.getState(),null);
						reqDTO.setResultResultStateId(resultState.getId());
						reqDTO.setResultResultStateName(ExecutionResultUtil.getResultStateDisplayName(resultState));
					}
			        IItemHandle ownerH = request.getOwner() != null ? request.getOwner() : IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
					IContributor owner = (IContributor) rSvc.fetchItem(ownerH, null);
					reqDTO.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
					dtos.add(reqDTO);
				}
			} else {
				// A null entry from the fetch yields a placeholder with progress 100 and the
				// complete state; it carries no id.
				AdapterRequestDTO requestDTO = RestFactory.eINSTANCE.createAdapterRequestDTO();
				requestDTO.setProgress(100);
				SimpleExtensionType requestState = AdapterRequestStateTypeRegistry.getInstance().getTypeById("com.ibm.rqm.executionframework.common.requeststate.complete");
				requestDTO.setState(requestState);
				dtos.add(requestDTO);
			}
		}
		return dtos.toArray(new AdapterRequestDTO[dtos.size()]);
	}
	
	@Override
	public SimpleExtensionType[] getAllAdapterRequestStateTypes() {
		// Returns the registry's state types in the iteration order of its map.
		Map<String, SimpleExtensionType> typeMap = AdapterRequestStateTypeRegistry.getInstance().getTypes();
		return typeMap.values().toArray(new SimpleExtensionType[typeMap.values().size()]);
	}

	private IAdapterRequestService getExecutionService() throws TeamRepositoryException {
		return (IAdapterRequestService) getService(IAdapterRequestService.class);
	}
	
	private IToolAdapterRegistrationService getToolAdapterService() throws TeamRepositoryException {
		return (IToolAdapterRegistrationService) getService(IToolAdapterRegistrationService.class);
	}
	
	/**
	 * Adds JSON content to a response: entries of the messages array first, then the top-level
	 * statusCode and message as one more message when both are present, then properties merged by
	 * key, then data. Example: {"statusCode":"200","message":"ok"} adds one message with code 200.
	 * The response is changed in place and also returned.
	 */
	private IAdapterResponse updateResponseFromJSONbject(String requestType, String jsonString, IAdapterResponse response) throws TeamRepositoryException {
		JSONObject asJSON = JSONUtil.toJSONObject(jsonString);
		String statusCode = ((asJSON.get("statusCode") != null) ? asJSON.get("statusCode").toString() : null);
		String message = ((asJSON.get("message") != null) ? asJSON.get("message").toString() : null);
		JSONArray messages = ((asJSON.get("messages") != null) ? (JSONArray) asJSON.get("messages") : null);
		if(messages != null){
			for(int i=0 ; i < messages.size();i++){
				JSONObject mes = ((messages.get(i) != null) ? (JSONObject)messages.get(i) : null);
				if(mes != null){
					String mStatusCode = ((mes.get("statusCode") != null) ? mes.get("statusCode").toString() : null);
					String mMessage = ((mes.get("message") != null) ? mes.get("message").toString() : null);
					IMessage messageObject = (IMessage) IMessage.HELPER_TYPE.createHelper();
					// An entry without a status code gets 0; a status code that is not numeric
					// makes Integer.valueOf throw NumberFormatException.
					messageObject.setStatusCode(mStatusCode == null ? 0 :Integer.valueOf(mStatusCode));
					messageObject.setMessage(mMessage);
					response.getMessages().add(messageObject);
				}
			}
		}
		
		if (statusCode != null && message != null) {
			IMessage messageObject = (IMessage) IMessage.HELPER_TYPE.createHelper();
			messageObject.setStatusCode(Integer.valueOf(statusCode));
			messageObject.setMessage(message);
			response.getMessages().add(messageObject);
		}
		if (asJSON.get("properties") != null && asJSON.get("properties") instanceof JSONArray) {
			JSONArray propJson = (JSONArray)asJSON.get("properties");
			updatePropertiesFromJSON(null,response.getProperties(),propJson);
		}

		String data = ((asJSON.get("data") != null) ? asJSON.get("data").toString() : null);
		if (RestUtils.isParameterSet(data)) {
			// For RECORD requests the data is read as the UUID of stored content, which becomes
			// the response data; text that is not a UUID falls back to plain text content.
			if ("RECORD".equals(requestType)) {
				try {
					UUID draftScriptId = UUID.valueOf(data);
					ITeamContentService teamContentSvc = (ITeamContentService) getService(ITeamContentService.class);
					IContent draftContent = CommonUtils.getContent(draftScriptId, teamContentSvc);
					response.setData(draftContent);
				} catch (IllegalArgumentException e) {
					response.setData(createIContent(data, "text/plain"));
				}
			}
			else {
				response.setData(createIContent(data, "text/plain"));
			}
		}
		return response;
	}
	
	/**
	 * Merges JSON properties into a list by key. Each entry takes propertyName or key as its name
	 * and propertyValue or value as its value, and entries missing either are skipped. Existing
	 * keys are updated in place, new ones appended, and a blank type becomes "-". Example: [a=1]
	 * with {key a, value 2} and {propertyName b, propertyValue 3, propertyType int} gives a=2 with
	 * type "-" and b=3 with type int.
	 */
	private List<IPropertyEntry> updatePropertiesFromJSON(IExecutionRequest request, List<IPropertyEntry> props, JSONArray propJson) throws TeamRepositoryException {
		HashMap<String,IPropertyEntry> propertiesMap = new HashMap<String,IPropertyEntry>();
		
		if (propJson != null && propJson.size() > 0) {
			if (props != null) {
				for (IPropertyEntry propertyEntry : props) {
					propertiesMap.put(propertyEntry.getKey(), propertyEntry);
				}
			} else {
				// A null list is replaced by a new one only when there is JSON to merge; with null
				// or empty JSON the list comes back unchanged, which may be null.
				props = new ArrayList<IPropertyEntry>();
			}
			
			for (Object object : propJson) {
				JSONObject property = (JSONObject) object;
				String name = ((property.get("propertyName") != null) ? property.get("propertyName").toString() : null);
				if (!RestUtils.isParameterSet(name)) {
					name = property.get("key") != null ? property.get("key").toString() : null;
				}
				String value = ((property.get("propertyValue") != null) ? property.get("propertyValue").toString() : null);
				if (!RestUtils.isParameterSet(value)) {
					value = property.get("value") != null ? property.get("value").toString() : null;
				}
				String type = ((property.get("propertyType") != null) ? property.get("propertyType").toString() : null);
				if (RestUtils.isParameterSet(name) && RestUtils.isParameterSet(value)) {
					IPropertyEntry prop = (IPropertyEntry) propertiesMap.get(name);
					if (prop == null) {
						prop = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
						prop.setKey(name);
						props.add(prop);
					}

					prop.setValue(value);
					if (type == null || type.trim().length() == 0) {
						type = "-";
					}
					prop.setPropertyType(type);
				}
			}
			
			return props;
		}
		
		return props;
	}
	
	private void addAutomationLinksFromJSON(IExecutionRequest request, JSONArray autoResultsJson) throws TeamRepositoryException {
		// The links are added first, then an audit event is written on the request naming its id
		// and the linked URIs.
		addLinksFromItemToURI(request.getItemHandle(), autoResultsJson, "com.ibm.rqm.execution.linktype.executedondeploymentByTask");
		
		IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
		String uris = "";
		for (Object object : autoResultsJson) {
			JSONObject link = (JSONObject) object;
			// The uri field is preferred and url is the fallback; the URIs are joined with commas,
			// so two entries give u1,u2.
			String uri = ((link.get("uri") != null) ? link.get("uri").toString() : link.get("url").toString());
			if (uris.equals("")) {
				uris += uri;
			} else {
				uris += "," + uri;
			}
		}
		String eventS = Messages.getClientString("AdapterRequestRestService.3", new Object[] {Integer.valueOf(request.getId()), uris});
		auditSvc.createEvent(request, eventS);
	}
	
	/**
	 * Packs progress, state, execution order and project area, plus the suite record, result group
	 * and result ids when those handles are set, and hands them to every handler in the completion
	 * registry.
	 */
	private void notifyExecutionCompleted(IExecutionRequest request) throws TeamRepositoryException {
		IExecutionCompletedEventHandler.ParamsExecutionCompleted param = new IExecutionCompletedEventHandler.ParamsExecutionCompleted();
		param.progress = request.getProgress();
		param.projectAreaItemId = request.getProjectArea().getItemId().getUuidValue();
		param.requestItemId = request.getItemId();
		param.state = request.getState();
		param.stepIndex = request.getExecutionOrder();
		ITestSuiteExecutionRecordHandle tserH = request.getTser();
		if (tserH != null) {
			param.tserItemId = tserH.getItemId().getUuidValue();
		}
		IExecutionResultGroupHandle ergH = request.getTserResult();
		if (ergH != null) {
			param.resultGroupItemId = ergH.getItemId().getUuidValue();
		}
		IExecutionResultHandle resultH = request.getTerResult();
		if (resultH != null) {
			param.resultItemId = resultH.getItemId().getUuidValue();
		}
        ExecutionCompletedHandlerRegistry.getInstance().notifyHandlers(param);
	}

	/**
	 * Turns the paged-search parameters into the arguments of the request service's filter
	 * predicate. An unassigned marker in a suite record, script or test plan id list sets the
	 * matching include-unassigned flag and is removed before the rest are parsed as UUIDs. Numeric
	 * filters default to -1, the request types default to EXECUTE, and an unassigned configuration
	 * or adapter name becomes null with its include flag set.
	 */
	@Override
	public IPredicate buildQueryPredicate(IQuery searchQuery,
			ArrayList<Object> queryParamList,
			PagedSearchParamWrapper pagingParams)
			throws TeamRepositoryException {
		
		// The process area is required because it gives the project area that bounds the search.
		if (!RestUtils.isParameterSet(pagingParams.processArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemRestService_3"));
		}
		IProjectAreaHandle projectArea = createProjectAreaHandle(pagingParams.processArea);
		
		String testCaseName = (RestUtils.isParameterSet(pagingParams.testCaseName)) ? pagingParams.testCaseName : null;
		UUID[] vTestCaseUUIDs = RestUtils.parseUUID(pagingParams.vTestCaseUUIDs);
		
		String tserName = (RestUtils.isParameterSet(pagingParams.tserName)) ? pagingParams.tserName : null;
		boolean includeUnassignedTSER = RestUtils.isUnassignedValue(tserName, false);
		String[] sTserUUIDs = RestUtils.removeEmptyElements(pagingParams.tserUUIDs);
		UUID[] tserUUIDs = (UUID[]) null;
		if ((sTserUUIDs != null) && (sTserUUIDs.length > 0)) {
			ArrayList<String> tserItemIdsList = new ArrayList<String>(Arrays.asList(sTserUUIDs));
			// The loop breaks right after removing the marker, because continuing a for-each over
			// a list just changed would throw ConcurrentModificationException; only the first
			// marker in the list is removed.
			for(String tserItemId : tserItemIdsList){
				if (RestUtils.isUnassignedValue(tserItemId, true)) { //is unassigned
					includeUnassignedTSER = true;
					tserItemIdsList.remove(tserItemId);
					break;
				}
			}
			tserUUIDs = RestUtils.parseUUID(tserItemIdsList.toArray(new String[tserItemIdsList.size()]));
		}
		
		String testScriptName = (RestUtils.isParameterSet(pagingParams.scriptName)) ? pagingParams.scriptName : null;
		String[] vScriptItemIds = RestUtils.removeEmptyElements(pagingParams.vScriptUUIDs);
		UUID[] vScriptUUIDs = (UUID[]) null;
		boolean includeNoneScriptUUID = false;
		if ((vScriptItemIds != null) && (vScriptItemIds.length > 0)) {
			ArrayList<String> scriptItemIdList = new ArrayList<String>(Arrays.asList(vScriptItemIds));
			for(String id : scriptItemIdList){
				if (RestUtils.isUnassignedValue(id, true)) { 
					includeNoneScriptUUID = true;
					scriptItemIdList.remove(id);
					break;
				}
			}
			vScriptUUIDs = RestUtils.parseUUID(scriptItemIdList.toArray(new String[scriptItemIdList.size()]));
		}
	
		Boolean isCompleted = pagingParams.isCompleted;
		String buildRecordName = RestUtils.isParameterSet(pagingParams.buildRecordName) ? pagingParams.buildRecordName : null;
		String testPlanName = RestUtils.isParameterSet(pagingParams.testPlanName) ? pagingParams.testPlanName : null;
		boolean includeUnassignedTestPlan = RestUtils.isUnassignedValue(testPlanName, false);
		String[] vTestPlanItemIds = RestUtils.removeEmptyElements(pagingParams.vTestPlanItemIds);
		UUID[] vTestPlanUUIDs = (UUID[]) null;
		if ((vTestPlanItemIds != null) && (vTestPlanItemIds.length > 0)) {
			ArrayList<String> testPlanItemIdsList = new ArrayList<String>(Arrays.asList(vTestPlanItemIds));
			for(String testPlanItemId : testPlanItemIdsList){
				if (RestUtils.isUnassignedValue(testPlanItemId, true)) {
					includeUnassignedTestPlan = true;
					testPlanItemIdsList.remove(testPlanItemId);
					break;
				}
			}
			vTestPlanUUIDs = RestUtils.parseUUID(testPlanItemIdsList.toArray(new String[testPlanItemIdsList.size()]));
		}
		String idComparator = RestUtils.isParameterSet(pagingParams.idComparator) ? pagingParams.idComparator : null;
		// An id or progress value that is not numeric makes Integer.parseInt throw
		// NumberFormatException; when unset, -1 is passed.
		int idValue = RestUtils.isParameterSet(pagingParams.idValue) ? Integer.parseInt(pagingParams.idValue.trim()) : -1;
		String progresComparator = RestUtils.isParameterSet(pagingParams.progressComparator) ? pagingParams.progressComparator : null;
		int progressValue = RestUtils.isParameterSet(pagingParams.progressValue) ? Integer.parseInt(pagingParams.progressValue.trim()) : -1;
		
		// Without explicit request types the search covers execute requests only.
		String[] requestsTypes =  RestUtils.isParameterSet(pagingParams.requestTypes) ? pagingParams.requestTypes : new String[] { AdapterCapability.EXECUTE_LITERAL.getName()};
		
		String configuration = pagingParams.configuration;
		// An unassigned configuration is turned into a null filter value plus the include flag, so
		// the marker is not compared as a real configuration id.
		boolean includeUnassignedConf = RestUtils.isUnassignedValue(configuration, true);
		if(includeUnassignedConf){
			configuration = null;
		}
		String adapterName = RestUtils.isParameterSet(pagingParams.adapterName) ? pagingParams.adapterName : null;
		boolean includeNonAdapterRequests = RestUtils.isUnassignedValue(pagingParams.adapterName, false);
		if(includeNonAdapterRequests){
			adapterName = null;
		}
		
		IExecutionResultGroupHandle tserResultH = null;
		if (pagingParams.ergItemId != null) {
			tserResultH = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(pagingParams.ergItemId, null);
		}
		String[] channelIds = RestUtils.removeEmptyElements(pagingParams.channelIds);
		UUID[] owners =  parseContributorsUUID(pagingParams.ownerUUIDs);
		
		IAdapterRequestService requestSvc = (IAdapterRequestService)getService(IAdapterRequestService.class);
		
		final IPredicate filterPredicate = requestSvc.getExecutionRequestFilterPredicate(searchQuery, queryParamList,
				projectArea, pagingParams.name, pagingParams.id, pagingParams.resultStateIds, pagingParams.statusIds, requestsTypes,
				pagingParams.hostname,pagingParams.isLocalComputer, pagingParams.types, testCaseName, vTestCaseUUIDs, includeUnassignedTSER,
				tserName, tserUUIDs, testScriptName, pagingParams.isForNoneScript,vScriptUUIDs,includeNoneScriptUUID,
				testPlanName, vTestPlanUUIDs,includeUnassignedTestPlan, pagingParams.testPhases, buildRecordName,
				configuration, includeUnassignedConf, tserResultH, pagingParams.ergId, progresComparator, progressValue, isCompleted,
				idComparator, pagingParams.modifiedFrom, pagingParams.modifiedTo, idValue, owners, adapterName, includeNonAdapterRequests, 
				channelIds, pagingParams.includeArchived, pagingParams.vvcConfigurationItemIds);
		
		return filterPredicate;
	}

	@Override
	public List<?> toSearchResultsDTO(List<IItemHandle> results,
			PagedSearchParamWrapper params) throws TeamRepositoryException {
		
		// Search results always include suite progress, which toDTO computes once for each result
		// group through its batch cache.
		ParamsToRequestDTO dtoParam = new ParamsToRequestDTO();
		dtoParam.resolveSuiteProgress = true;
		return Arrays.asList(toDTO(results.toArray(new IExecutionRequest[results.size()]), dtoParam));
	}

	@Override
	public IPagedSearchService getPagedSearchService() {
		// The request service is the paged search service, so the inherited paging code runs this
		// class's predicate against it.
		return (IPagedSearchService) getService(IAdapterRequestService.class);
	}
	
	/**
	 * Passes when the caller may execute test cases in the team area, or in the project area when
	 * there is no team area; failing that, it falls back to the adapter-request save permission
	 * for actionId in the project area, and only that second failure reaches the caller. Example:
	 * a user without execute permission but with save permission for edit still passes.
	 */
	private final void assertRequestPermission(IProjectAreaHandle projectArea, ITeamAreaHandle teamArea, String actionId)
			throws TeamRepositoryException {
		try {
			((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle((teamArea != null ? (IProcessAreaHandle) teamArea : projectArea),
					"com.ibm.rqm.planning.testcase.execute", "execute");
		} catch (TeamRepositoryException e) {
			((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(projectArea, "com.ibm.rqm.adapter.request.save", actionId);
		}
	}
	
	/**
	 * Applies a new state and/or owner to several requests by item id, running each through
	 * postCreateRequest with its own permission check, stale-data retry and completion
	 * notification. Project permission is also checked once up front. One parameter object is
	 * reused, with only its item id changed per request. With neither state nor owner nothing is
	 * updated and 0 is returned.
	 */
	@Override
	public int postBulkChangeRequest(final ParamsPostBulkChangeRequest paramsP) throws TeamRepositoryException {
		
		if (!RestUtils.isParameterSet(paramsP.projectAreaItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("ExecutionFramework.PROJECT_AREA_NOT_PROVIDED"));
		}
		
		IProjectAreaHandle  projectArea = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(paramsP.projectAreaItemId, null);
		
		assertRequestPermission(projectArea, null, "edit");
		int howManyRequestUpdated =0;
		ParamsPostRequest paramsRequest = new ParamsPostRequest();
		paramsRequest.projectAreaItemId = paramsP.projectAreaItemId.getUuidValue();
		
		if (RestUtils.isParameterSet(paramsP.state)) {
			paramsRequest.state = paramsP.state;
			// A bulk state change also clears the taken flag; because an explicit state is sent,
			// modifyRequest stores the flag without deriving the state from it.
			paramsRequest.isTaken = Boolean.FALSE;
		}
		
		if (paramsP.ownerItemId != null)
			paramsRequest.ownerId = paramsP.ownerItemId;
		if (RestUtils.isParameterSet(paramsP.state) || (paramsP.ownerItemId != null)) {
			for(UUID requestItemId : paramsP.requestsItemIds) {
				paramsRequest.itemId = requestItemId;
				// The returned request is not used; the count goes up once postCreateRequest
				// returns without throwing.
				postCreateRequest(paramsRequest);
				howManyRequestUpdated++;
			}
			return howManyRequestUpdated;
		}
		return howManyRequestUpdated;
	}
	
	/**
	 * Changes the Adapter Request state if we want to change its adapter, and ensure proper state by checking for machine reservation
	 * @param rSvc
	 * @param request
	 * @param newAdapterH
	 * @return true  if adapter changed
	 * @throws TeamRepositoryException
	 */
	private boolean validateAndSetAdapter(IRepositoryItemService rSvc, IExecutionRequest request,IToolAdapterHandle newAdapterH) throws TeamRepositoryException {
		
		// A null adapter means no adapter was asked for, so nothing is changed.
		boolean adapterChanged = false;
		if(newAdapterH == null)
			return adapterChanged;
		
		// A new request takes the adapter with no checks, since it has no previous adapter or
		// reservation to consider.
		if(request.isNewItem())
			request.setSelectedAdapter(newAdapterH);
		else {
			IToolAdapterHandle oldAdapterH = request.getSelectedAdapter();
			// Only replacing an existing, different adapter counts as a change; a request with no
			// adapter simply receives the new one.
			adapterChanged = (oldAdapterH != null && !oldAdapterH.sameItemId(newAdapterH));
			if (oldAdapterH == null)
				request.setSelectedAdapter(newAdapterH);
			IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
			IReservationRestService reserSvc = (IReservationRestService) getService(IReservationRestService.class);
			
			//artifact reservation conditions 
			boolean doReserveByArtifactCheck = getProjectPreferenceValue(optSvc, request.getProjectArea().getItemId(), 
					"EXECUTION_SYSTEM_CONSTRAINTS", "doReserveByArtifactCheck");
	
			//checking if old adapter has been running.
			if (adapterChanged && rSvc.itemExists(oldAdapterH)) {
				IToolAdapter oldAdapter = (IToolAdapter) rSvc.fetchItem(oldAdapterH, null);
				IToolAdapterHealth health = (IToolAdapterHealth) rSvc.fetchItem(oldAdapter.getHealth(), null);
				// Milliseconds since the old adapter's last heartbeat.
				long heardSince = System.currentTimeMillis() - health.getLastHeartBeat();
							
				// The change is refused while the old adapter still looks alive: heard within 100
				// polling intervals when the request is taken, else within 10. Example: 5000 ms
				// interval, not taken, heard 30,000 ms ago is under 50,000, so the change is
				// refused; the awaitingreservation state lifts the refusal.
				boolean isAdapterChangeInvalid = heardSince < (oldAdapter.getPollingInterval() * (request.isTaken() ? 100 : 10));
				
				if (request.getState().equals("com.ibm.rqm.executionframework.common.requeststate.awaitingreservation")) {
					isAdapterChangeInvalid = false;
				}
				
				if (isAdapterChangeInvalid) {
					throw new TeamRepositoryException(request.isTaken() ? Messages.getClientString("AdapterRequestRestService.0", new Object[]{request.getId(),oldAdapter.getName(),oldAdapter.getId()}) : Messages.getClientString("AdapterRequestRestService.1", new Object[]{oldAdapter.getName(),oldAdapter.getId(),request.getId()}));
				}
			}
			
			if(adapterChanged){
				
				// With the artifact-reservation check enabled, moving a request to another adapter
				// is refused outright.
				if (doReserveByArtifactCheck) {
					throw new TeamRepositoryException(Messages.getClientString("AdapterRequestRestService.4"));
				} else {
					// When queueing on any machine is allowed, the state depends on whether the
					// request owner holds a reservation on the new adapter's machine: nottaken if
					// so, awaitingreservation otherwise. When it is not allowed, the request goes
					// straight back to nottaken.
					boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc, request.getProjectArea().getItemId());
					if (isAllowTestQueueAnyMachine) {
						UUID reservedByArtifact = null;
						if(doReserveByArtifactCheck) {
							reservedByArtifact = ExecutionRestServiceUtil.getReservedByArtifactId(request, rSvc);
						} 
						IToolAdapter newAdapter = (IToolAdapter) rSvc.fetchItem(newAdapterH, null);	
						ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, newAdapter.getMachine().getItemId(), 
								2,  request.getOwner().getItemId(), doReserveByArtifactCheck, reservedByArtifact);
						if (reservation != null  && (reservation.getReservedByArtifactId() != null || !doReserveByArtifactCheck) ) {
							request.setState("com.ibm.rqm.executionframework.common.requeststate.nottaken");
						} else {
							request.setState("com.ibm.rqm.executionframework.common.requeststate.awaitingreservation");
						}
					} else {
						request.setState("com.ibm.rqm.executionframework.common.requeststate.nottaken");
					}
					// A moved request starts over on the new adapter: not taken, progress 0, and
					// the new adapter selected.
					request.setTaken(false);
					request.setProgress(0);
					request.setSelectedAdapter(newAdapterH);
				}
			}
		}
		return adapterChanged;
	}
	
}
