package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.IReservationRestService;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.ReservationHandle;
import com.ibm.rational.test.lm.common.rest.dto.ReservationSummaryDTO;
import com.ibm.rational.test.lm.service.IReservationService;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService;
import com.ibm.rqm.execution.service.AdapterNotFoundException;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.editor.PropertyJSONUtil;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("restriction")
public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestSuiteExecutionRecordRestService, ExecutionConstants {
    
    final class AdapterInformation {
        IToolAdapter[] adapters;
        Integer index = 0;
    }

    final class OwnerAdapterMap {
        Map<UUID, AdapterInformation> ownerMap = new HashMap<>();
    }

    final class AdapterConfigurationMap {
        Map<UUID, OwnerAdapterMap> confMap =  new HashMap<>();
        OwnerAdapterMap defaultAdapterInfo = null;
    }


	/**
	 *
	 * @param adapterMap If adapterMap is not null then previously fetched adapters for the given script type
	 *                 are reused, cycling through the cached adapter array.
	 *                 This avoids loads on DB when there are many scripts performed for the same
	 * 				   script and environment.
	 *                 If it is null a new DB fetch is executed each time.
	 *
	 */
	@SuppressWarnings("unchecked")
	private IExecutionRequest createRequest(ITestExecutionSuiteElement element, ITestSuiteExecutionRecord tser,
											IExecutionResultGroup executionGroup, IProjectAreaHandle projectArea,
											IExecutionRequest previousRequest, IBuildRecordHandle buildRecordH,
											Map<String, AdapterConfigurationMap> adapterMap, boolean isTriggeredBySchedule,
											UUID executionTaskId, boolean doReserveByArtifactCheck, IContributorHandle owner) throws TeamRepositoryException {

		IAdapterRequestRestService.ParamsPostRequest postParams = new IAdapterRequestRestService.ParamsPostRequest();
		postParams.isNew=true;
		postParams.progress=0;
		postParams.projectAreaItemId = projectArea.getItemId().getUuidValue();

		IContributorHandle stepOwnerH = element.getOwner();
		// The element's own owner wins unless it is the null contributor. Then the passed owner is
		// used, and then the authenticated contributor. The chosen owner drives reservations and
		// the adapter cache key.
		if (stepOwnerH != null && !stepOwnerH.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID))
			postParams.ownerId = stepOwnerH.getItemId();
		else if (owner != null)
			postParams.ownerId = owner.getItemId();
		else {
			postParams.ownerId = getAuthenticatedContributor().getItemId();
		}

		IExecutionRecordHandle eRecordmHandle = element.getExecutionRecord();
		IExecutionRecord eRecord = (IExecutionRecord)getItemService().fetchItem(eRecordmHandle, null);

		IVersionedExecutionScriptHandle scriptHandle = element.getVScript();
		IVersionedExecutionScript vScript = null;

		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IOptionRestService optSvc = (IOptionRestService)getService(IOptionRestService.class);
		IReservationRestService reserSvc = (IReservationRestService)getService(IReservationRestService.class);

		IVersionedTestSuiteHandle vSuiteH = tser.getVSuite();
		IVersionedTestSuite suite = (IVersionedTestSuite)rSvc.fetchItem(vSuiteH, IRepositoryItemService.COMPLETE);

		postParams.requestType="EXECUTE";
		postParams.isTaken=false;

		boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc, projectArea.getItemId());

		if (scriptHandle != null) {
			vScript = (IVersionedExecutionScript)getItemService().fetchItem(scriptHandle, null);
			IExecutionScriptService scriptSvc = (IExecutionScriptService)getService(IExecutionScriptService.class);
			IExecutionScript script = scriptSvc.getExecutionScript(vScript);

			//************ find test resource and server/adapter to run on *********** //
			UUID reservedByArtifactId = null;
			// The lookup is done once here so that every reservation call below tags the same
			// artifact id.
			if(doReserveByArtifactCheck)
				reservedByArtifactId = getReservedByArtifactId(executionGroup.getItemId(), executionTaskId);

			if (script instanceof IRemoteExecutionScript) {
				postParams.resourceSharePrefix = ((IRemoteExecutionScript)script).getSharePrefix();
				postParams.resourceFullPath = ((IRemoteExecutionScript)script).getFullPath();
				postParams.resourceRelativePath = ((IRemoteExecutionScript)script).getRelativePath();

				IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry paramsGetAdapter = new IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry();
				paramsGetAdapter.id = element.getAdapterId();
				paramsGetAdapter.projectAreaItemId = projectArea.getItemId().getUuidValue();
				//if adapter id is specified use it otherwise select an adapter according to the suite and project preferences
				UUID machine = null;
				boolean executeOnlyReserved = executionGroup.getBooleanExtension("executeOnlyReserved");
				IToolAdapter selectedAdapter = null;
				boolean isReservationSuccess = false;
				// An adapter id above zero pins the element to that adapter and its machine.
				// Neither the cache nor the round-robin is used. If no adapter is returned,
				// selectedAdapter and machine stay null.
				if (paramsGetAdapter.id > 0){
					// When adapter id is specified, it runs on that particular adapter only and on the machine associated to the adapter.
					IToolAdapter[] adapters = ((IToolAdapterRegistrationRestService)getService(IToolAdapterRegistrationRestService.class)).getAdapters(paramsGetAdapter);
					if (adapters != null && adapters.length > 0){
						postParams.selectedAdapterId = adapters[0].getItemId();
						machine = adapters[0].getMachine().getItemId();
						selectedAdapter = adapters[0];
						element.setAdapterId(selectedAdapter.getId());
			            if(doReserveByArtifactCheck){
			                // When the element is pinned, no new reservation is made here. An
			                // existing reservation by the owner on that machine is only tagged
			                // with the artifact id.
			                ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, machine, 30, postParams.ownerId, doReserveByArtifactCheck, reservedByArtifactId );
			                if(reservation != null){
			                	IReservationService reservationSvc = (IReservationService)getService(IReservationService.class);
			                	ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation, reservedByArtifactId, rSvc, reservationSvc , log);
			                }
			            }
					}
				} else {

					IToolAdapterRegistrationRestService toolRestSvc = (IToolAdapterRegistrationRestService)getService(IToolAdapterRegistrationRestService.class);

					boolean isInCell = false;
					// Any test cell on the group counts as running in a cell.
					if(executionGroup.getTestCell()!=null)
						isInCell = true;

					boolean isRunSuiteInSingleAdapter = isRunOnSingleMachine(optSvc, projectArea,
							!executionGroup.isSequentialExecution(), isInCell);
					boolean isSameRemoteScript = true;//for the same remote script

					String scriptType = null;
					int singleAdapterId = -1;
					if (isRunSuiteInSingleAdapter) {
						List<ITestExecutionSuiteElement> suiteElements = executionGroup.getElements();

						for (ITestExecutionSuiteElement suiteElement : suiteElements) {
							IVersionedExecutionScriptHandle vScripthandle = suiteElement.getVScript();
							if (vScripthandle == null) {
								isSameRemoteScript = false;
								break;
							}
							IVersionedExecutionScript vs = (IVersionedExecutionScript)rSvc.fetchItem(vScripthandle, null);

							IExecutionScript elementScript = (IExecutionScript)rSvc.fetchItem(vs.getExecutionScript(), null);
							if (elementScript instanceof IManualExecutionScript) {
								isSameRemoteScript = false;
								break;
							}

							// The adapter id is taken only from the first element. It comes from
							// its explicit adapter id, or else from the adapter already chosen by
							// that element's existing request. Later elements are checked only for
							// a matching script type.
							if (scriptType == null) {
								scriptType = elementScript.getScriptType();
								if (suiteElement.getAdapterId() > 0) {
									singleAdapterId = suiteElement.getAdapterId();
								} else {
									IExecutionRequestHandle requestHandle = suiteElement.getRequest();
									if (requestHandle != null) {
										IExecutionRequest request = (IExecutionRequest)rSvc.fetchItem(requestHandle, null);
										IToolAdapterHandle adapterHandle = request.getSelectedAdapter();
										if (adapterHandle != null) {
											IToolAdapter adapter = (IToolAdapter)rSvc.fetchItem(adapterHandle, null);
											singleAdapterId = adapter.getId();
										}
									}
								}
							} else if (!scriptType.equals(elementScript.getScriptType())) {
								isSameRemoteScript = false;
								break;
							}
						}
					}

					// A single adapter is used only when the preference asks for it and every
					// element in the group is a remote script of the same script type. A missing
					// script, a manual script, or a second script type turns this off.
					boolean selectSingleAdapter = isRunSuiteInSingleAdapter & isSameRemoteScript;
					IToolAdapter singleAdapter = null;

					if (selectSingleAdapter && singleAdapterId > 0) {
						IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry adapterParam = new IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry();
						adapterParam.id = singleAdapterId;
						adapterParam.projectAreaItemId = projectArea.getItemId().getUuidValue();

						IToolAdapter[] adapters = toolRestSvc.getAdapters(adapterParam);
						// The single adapter is used only when exactly one adapter matches the id.
						// Otherwise selection falls through to the best-available search below.
						if (adapters != null && adapters.length == 1) {
							singleAdapter = adapters[0];
							element.setAdapterId(singleAdapter.getId());
						}
					}

					if (singleAdapter == null) {
						// Find best available adapters in available/reserved machine depending on the preference setting
						SimpleExtensionType scriptExtentionType = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
						String adapterType = scriptExtentionType.getId();
						IRemoteExecutionScript remoteScript = (IRemoteExecutionScript) script;

						ExecutionRestServiceUtil.EnvironmentSearchPreference envSearchPref = null;
						// An environment search preference is read only when the record has a
						// configuration.
						if (eRecord.getConfiguration() != null) {
							// A cell preference can only be specified when a configuration is specified
							envSearchPref = ExecutionRestServiceUtil.getAdapterSearchPreference(optSvc, projectArea.getItemId());
						}

						AdapterInformation adaptersInfo = null;
						AssetConfigurationHandle conf = eRecord.getConfiguration();

						OwnerAdapterMap ownerAdapterMap = null;
						if (adapterMap != null) {
							AdapterConfigurationMap configurationMap = adapterMap.get(adapterType);
							if (configurationMap == null) {
								configurationMap = new AdapterConfigurationMap();
								adapterMap.put(adapterType, configurationMap);
							}

							// Configurations are cached per configuration id only when an
							// environment search is in effect. Otherwise conf is cleared, so both
							// the adapter search and the cache use the default slot. envSearchPref
							// is set only when the record has a configuration, and this branch
							// reads it only when conf is non-null.
							if (conf != null && !envSearchPref.searchType.equals(ExecutionTaskRestService.EnvironmentSearchTypeEnum.NO_ENVIRONMENT)) {
								ownerAdapterMap = configurationMap.confMap.get(eRecord.getConfiguration().getItemId());
							} else {
								conf = null;
								ownerAdapterMap = configurationMap.defaultAdapterInfo;
							}

							if(ownerAdapterMap != null) {
								// The cache is keyed as adapter type, then configuration (or
								// default), then owner. Different owners never share a cursor,
								// because the adapters found depend on the owner's reservations.
								adaptersInfo = ownerAdapterMap.ownerMap.get(postParams.ownerId);
							}
						}

						IToolAdapter favAdapter = null;
						// On a cache miss, or when adapterMap is null, a fresh search is made. Its
						// result becomes the array that later calls cycle through. The selection
						// below reads adapters[index] with no length check, so the search has to
						// return at least one adapter.
						if (adaptersInfo == null) {
							IToolAdapter[] adapters = ExecutionRestServiceUtil.findBestAvailableAdapters(rSvc,
									toolRestSvc, optSvc, log, projectArea, conf, adapterType, remoteScript,
									executionGroup.getTestCell() != null ? executionGroup.getTestCell().getItemId() : null,
									-1, envSearchPref, true , false, executeOnlyReserved, isTriggeredBySchedule,
									reservedByArtifactId,isAllowTestQueueAnyMachine, isAllowTestQueueAnyMachine?
											"MY_RESERVED_MACHINE_FIRST": null, postParams.ownerId);

							adaptersInfo = new AdapterInformation();
							adaptersInfo.index = 0;
							adaptersInfo.adapters = adapters;

							if (adapterMap != null) {
								AdapterConfigurationMap configurationMap = adapterMap.get(adapterType);
								// A new owner map is created here when none was cached for this
								// configuration. It is stored back under the configuration or the
								// default slot, so the next call finds it.
								if (ownerAdapterMap == null) {
									ownerAdapterMap = new OwnerAdapterMap();
								}
								ownerAdapterMap.ownerMap.put(postParams.ownerId, adaptersInfo);

								if (conf != null) {
									configurationMap.confMap.put(eRecord.getConfiguration().getItemId(), ownerAdapterMap);
								} else {
									configurationMap.defaultAdapterInfo = ownerAdapterMap;
								}
							}
						} else {
							// Adapters are already cached for this owner; look for a favorite adapter first
							favAdapter = getFavoriteAdapter(adaptersInfo, remoteScript, rSvc, toolRestSvc, optSvc, projectArea, conf, adapterType, envSearchPref,
                                    reservedByArtifactId, isAllowTestQueueAnyMachine,
                                    isAllowTestQueueAnyMachine? "MY_RESERVED_MACHINE_FIRST":null, postParams.ownerId);
						}

						// When a favorite adapter is found it is used and the round-robin index
						// stays put, so the next element still gets the adapter the index pointed
						// at.
						selectedAdapter = favAdapter != null ? favAdapter : adaptersInfo.adapters[adaptersInfo.index];
						postParams.selectedAdapterId = selectedAdapter.getItemId();

						// The index only advances when more than one adapter is cached. With three
						// adapters it goes 0, 1, 2, 0, so successive scripts of the same type,
						// configuration and owner are spread over the adapters.
						if (favAdapter == null && adaptersInfo.adapters.length > 1) {
							// In order to spread tasks over adapters we increase the index on the use.
			                // IF we have specified a favourite adapter, don't increase the index in case the favourite adapter is ok
							adaptersInfo.index++;
							adaptersInfo.index = adaptersInfo.index % adaptersInfo.adapters.length;
						}
					} else {
						postParams.selectedAdapterId = singleAdapter.getItemId();
						selectedAdapter = singleAdapter;
					}

					machine = selectedAdapter.getMachine().getItemId();
					element.setAdapterId(selectedAdapter.getId());

					//reserve on available adapter
					//may not be reservable if failIfReservedBySomeoneElse is set to true
					if(!isAllowTestQueueAnyMachine || Contributor.ADMIN_UUID.equals(postParams.ownerId)){
						boolean failIfReservedBySomeoneElse = executionGroup.getBooleanExtension("executeOnlyReserved");
						if(isAllowTestQueueAnyMachine)
							//Test assignee cannot run on locked machines
							failIfReservedBySomeoneElse = true;
						UUID[] reservationUUIDs = ExecutionRestServiceUtil.reserveMachineForUser(rSvc, reserSvc, selectedAdapter.getMachine(), postParams.ownerId, failIfReservedBySomeoneElse, null, log, doReserveByArtifactCheck, reservedByArtifactId, true);
						// An empty result means no reservation was made. An existing reservation
						// for the same artifact is then looked for and tagged. With
						// executeOnlyReserved the request fails instead of being queued.
						if(reservationUUIDs.length > 0){
							ExecutionRestServiceUtil.setReservationsInTestExecutionSuiteElement(element, reservationUUIDs);
							isReservationSuccess = true;
						}
						else if(doReserveByArtifactCheck){
							//check if reservation was done for the same artifact, probably created by different request for same machine
							ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, selectedAdapter.getMachine().getItemId(), 30, postParams.ownerId, doReserveByArtifactCheck, reservedByArtifactId);
							if(reservation != null){
								IReservationService reservationSvc = (IReservationService)getService(IReservationService.class);
								ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation, reservedByArtifactId, rSvc, reservationSvc,log);
							}
						}
						else if( executeOnlyReserved ){
							//use the adapterId and not the machine to avoid confusion between different items
							throw new AdapterNotFoundException( Messages.getClientString( "TestSuiteExecutionRecordRestService.17", //$NON-NLS-1$
									new Object[] { selectedAdapter.getId(), selectedAdapter.getName() } ));
						}
					}
				}

				// With queuing allowed, a request whose owner has no reservation on the machine is
				// created in the awaiting-reservation state rather than run straight away.
				if(isAllowTestQueueAnyMachine) {
					ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, machine, 2, postParams.ownerId, doReserveByArtifactCheck, reservedByArtifactId);

					// Admin has no queue to wait in, so the machine is reserved directly when no
					// reservation exists yet.
					if (!isReservationSuccess && reservation == null && Contributor.ADMIN_UUID.equals(postParams.ownerId)) {
						//for execute Suite case the machine is reserved also for Admin
						boolean failIfReservedBySomeoneElse = executionGroup.getBooleanExtension("executeOnlyReserved");
						if(isAllowTestQueueAnyMachine) {
							//Test assignee cannot run on locked machines
							failIfReservedBySomeoneElse = true;
						}
						UUID[] reservationUUIDs = ExecutionRestServiceUtil.reserveMachineForUser(rSvc, reserSvc, selectedAdapter.getMachine(), postParams.ownerId, failIfReservedBySomeoneElse, null, log, doReserveByArtifactCheck, reservedByArtifactId, true);
						ExecutionRestServiceUtil.setReservationsInTestExecutionSuiteElement(element, reservationUUIDs);
						isReservationSuccess = true;
					}

					if (!isReservationSuccess && reservation == null) {
						//if we don't have a reservation then set the state to awaitingreservation
						postParams.state = "com.ibm.rqm.executionframework.common.requeststate.awaitingreservation";
					} else if (doReserveByArtifactCheck && reservation != null) {
						//update the existing reservation with the artifact id and add it to the suite element
						IReservationService reservationSvc = (IReservationService)getService(IReservationService.class);
						ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation, reservedByArtifactId, rSvc, reservationSvc,log);
						ExecutionRestServiceUtil.addReservationsToTestExecutionSuiteElement(element, reservation.getId());
					}
				}

				postParams.managedByAdapter = ((IRemoteExecutionScript)script).isManagedByAdapter();

				// Extract properties from the remote script
				List<IPropertyEntry> remoteProperties = ((IRemoteExecutionScript)script).getProperties();
				List<IPropertyEntry> propertiesList = new ArrayList<>();
				// A null or empty property list still yields a JSON string built from an empty
				// list. A marshalling failure is logged, and the request is created without
				// properties.
				if (remoteProperties != null && remoteProperties.size() > 0) {
					propertiesList.addAll(remoteProperties);
				}
				try {
					String properties = PropertyJSONUtil.createPropertiesJSONString(propertiesList);
					postParams.propsJsonString = properties;
				} catch (MarshallingException e) {
					LogUtils.error("com.ibm.rqm.execution.service", e, "TESTSUITE_EXEC_RECORD_REST_SVC_ERROR", new Object[] {e.getMessage()}); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// This runs for manual and remote scripts alike. Only remote scripts go through
			// adapter selection and reservation.
			postParams.scriptItemId = vScript.getItemId().getUuidValue();
		}

		// The reservations gathered above, plus any already on the element, are all passed to the
		// request.
		Iterator<ReservationHandle> reservationIterator = ExecutionRestServiceUtil.getTestExecutionSuiteElementReservations(element);
		if(reservationIterator.hasNext()) {
			List<UUID> list = new ArrayList<>();
			while(reservationIterator.hasNext())
				list.add(reservationIterator.next().getItemId());
			postParams.reservationUUIDs = list.toArray(new UUID[list.size()]);
		}


		postParams.index = element.getIndex();


		postParams.ewiItemId = eRecord.getItemId().getUuidValue();
		postParams.tserItemId = tser.getItemId().getUuidValue();
		postParams.resultGroupItemId = executionGroup.getItemId().getUuidValue();
		postParams.executionTaskId = executionTaskId;

        IExecutionResultService resultService = (IExecutionResultService) getService(IExecutionResultService.class);
		postParams.suiteVariableJson = ExecutionRestServiceUtil.getResultExecutionVariablesAsJSON(executionGroup, getItemService(), resultService);

		//when variables are passed, the variables of the previous request are handed on to the next one
		if(executionGroup.isPassVariables() && previousRequest != null && previousRequest.getVariableMap().size() > 0){
			JSONArray jsonArray = new JSONArray();
			for(Map.Entry<String, IVariableValue> entry: previousRequest.getVariableMap().entrySet()){
				JSONObject jsonVariable = new JSONObject();
				jsonVariable.put("name", entry.getKey());
				jsonVariable.put("value", entry.getValue().getValue());
				jsonArray.add(jsonVariable);
			}
			postParams.suiteVariableJson = jsonArray.size() > 0?jsonArray.toString():null;
		}

		if(buildRecordH != null)
			postParams.buildRecordItemId = buildRecordH.getItemId();

		//the request is created with the first channel of the execution group
		List<ChannelHandle> channels = executionGroup.getChannels();
		if (channels != null && channels.size() > 0) {
			postParams.channelId = channels.get(0).getItemId();
		}

		// && binds tighter than ||. So the state becomes paused when the group is pausing and in
		// progress, or whenever the group is already paused. This overrides an
		// awaiting-reservation state set above.
		if(executionGroup.isPausing() &&
				executionGroup.getState().equals(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId())
				|| executionGroup.getState().equals(IExecutionResultStateService.DefaultExecutionState.PAUSED.getId())) {
			postParams.state = "com.ibm.rqm.executionframework.common.requeststate.paused";
		}

		IExecutionRequest request = ((IAdapterRequestRestService)getService(IAdapterRequestRestService.class)).postCreateRequest(postParams);
		return request;
	}
}
