package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.IPagedSearchParticipant;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.service.IKeywordService;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteria;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.IScriptDatapoolRecordSelectionMap;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.DatapoolRecordSelectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionElementDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.KeywordSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ManualExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RemoteExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.VariableMapEntryDTO;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

/**
 * REST service that turns versioned execution scripts into summary, minimal and full DTOs. Purged
 * versions get only identity, type, flags and counts; archived or purged versions also get the
 * last modifier.
 */
public class ManualExecutionScriptRestService extends TestArtifactCountRestCommon implements
		IManualExecutionScriptRestService, IPagedSearchParticipant {

	@Override
	public ITransactionStatus save(TransactionItem txItem, ParamsPostExecutionScript params)
			throws TeamRepositoryException {
		// The posted DTO supplies both the versionable item id and the payload of the OK status
		// returned to the transaction.
		final ExecutionScriptDTO dto = postExecutionScriptDTO(params);
		return new TransactionStatus(Status.OK_STATUS, UUID.valueOf(dto.getVersionableItemId()), (EObject) dto);
	}

	/**
	 * Link additions need no handling here.
	 */
	public void linkAdded(IReference linkToken) throws TeamRepositoryException {

	}

	@Override
	public ExecutionScriptSummaryDTO[] toSummaryDTO(IVersionedExecutionScript[] vts) throws TeamRepositoryException {
		// Plain summaries never resolve traceability link types or link-index links.
		return toSummaryDTO(vts, false);
	}

	private ExecutionScriptSummaryDTO[] toSummaryDTO(IVersionedExecutionScript[] vts, boolean isTraceabilityViewType)
			throws TeamRepositoryException {

		// Apart from the traceability flag, the wrapper keeps its defaults, and no parent test
		// case is given, so no test case record selection is resolved.
		final IPagedSearchRestService.PagedSearchParamWrapper paramWrapper = new IPagedSearchRestService.PagedSearchParamWrapper();
		paramWrapper.traceabilityViewType = isTraceabilityViewType;

		return toSummaryDTO(vts, paramWrapper, null);
	}

	private ExecutionScriptSummaryDTO[] toSummaryDTO(IVersionedExecutionScript[] vts,
			IPagedSearchRestService.PagedSearchParamWrapper paramWrapper, ITestCase parentTestCase)
			throws TeamRepositoryException {

		String clazz = ManualExecutionScriptRestService.class.getSimpleName();
		String method = "toSummaryDTO";
		long begin = System.currentTimeMillis();

		List<ExecutionScriptSummaryDTO> summaryDTOs = new ArrayList<ExecutionScriptSummaryDTO>();
		for (IVersionedExecutionScript vt : vts) {
			summaryDTOs.add(scriptToSummaryDTO(vt, false, paramWrapper, parentTestCase));
		}

		// projectArea takes precedence, and processArea is the fallback when no project area was
		// supplied.
		String currentProjectArea = (paramWrapper.projectArea != null) ? paramWrapper.projectArea
				: paramWrapper.processArea;

		// Implements links from the link index are added only when all of these hold: there are
		// scripts, a global configuration is given, the view is traceability, and the project has
		// multi-stream enabled. Otherwise the summaries carry only what scriptToSummaryDTO
		// produced.
		if (vts.length > 0 && paramWrapper.gcConfigValue != null && paramWrapper.traceabilityViewType
				&& isPLEMultiStreamEnabledInProject(currentProjectArea)) {

			addLinkIndexLinksToDTO(currentProjectArea, paramWrapper.gcConfigValue, vts, null, summaryDTOs,
					"http://galbenia.net/ns/ccm#Implements");
		}

		log.debug(clazz + "." + method + ": completed (for " + summaryDTOs.size() + " test scripts): "
				+ (System.currentTimeMillis() - begin) + "ms");

		return summaryDTOs.toArray(new ExecutionScriptSummaryDTO[summaryDTOs.size()]);
	}

	@Override
	public ExecutionScriptSummaryDTO[] toMinimalDTO(IVersionedExecutionScript[] vts) throws TeamRepositoryException {
		String clazz = ManualExecutionScriptRestService.class.getSimpleName();
		String method = "toMinimalDTO";
		long begin = System.currentTimeMillis();

		IPagedSearchRestService.PagedSearchParamWrapper paramWrapper = new IPagedSearchRestService.PagedSearchParamWrapper();
		// The light flag skips the contributor, category and relationship lookups for each script.
		paramWrapper.traceabilityViewType = false;
		List<ExecutionScriptSummaryDTO> summaryDTOs = new ArrayList<ExecutionScriptSummaryDTO>();
		for (IVersionedExecutionScript vt : vts) {
			summaryDTOs.add(scriptToSummaryDTO(vt, true, paramWrapper, null));
		}

		log.debug(clazz + "." + method + ": completed (for " + summaryDTOs.size() + " test scripts): "
				+ (System.currentTimeMillis() - begin) + "ms");

		return summaryDTOs.toArray(new ExecutionScriptSummaryDTO[summaryDTOs.size()]);
	}

	public ExecutionScriptDTO[] toDTO(IVersionedExecutionScript[] vts, ParamsScriptToDTO paramToDTO)
			throws TeamRepositoryException {

		// The log tag uses TestCaseRestService's name even though this class is the one doing the
		// work.
		String clazz = TestCaseRestService.class.getSimpleName();
		String method = "toDTO[]";
		long begin = System.currentTimeMillis();

		List<ExecutionScriptDTO> dtos = new ArrayList<>();
		for (IVersionedExecutionScript vs : vts) {
			// Each script is converted separately, so a failure on one aborts the whole array.
			dtos.add(toDTO(vs, paramToDTO, false));
		}

		log.debug(clazz + "." + method + ": completed (for " + dtos.size() + " test scripts): "
				+ (System.currentTimeMillis() - begin) + "ms");

		return dtos.toArray(new ExecutionScriptDTO[dtos.size()]);
	}

	// pass the state id for the execution script, to get the old values
	public ExecutionScriptDTO executionScriptStateToDTO(IVersionedExecutionScript vScript, String scriptStateID)
			throws TeamRepositoryException {

		// 1. get the state
		IExecutionScriptHandle statehandle = (IExecutionScriptHandle) getStateHandle(vScript.getExecutionScript()
				.getItemType(), vScript.getExecutionScript().getItemId().getUuidValue(), scriptStateID);
		// The state is fetched by its state id, so the DTO shows the values as they were in that
		// state, not the current ones.
		IExecutionScript stateScript = (IExecutionScript) getService(IRepositoryItemService.class).fetchState(
				statehandle, null);

		// 2. translate to DTO
		ExecutionScriptDTO dto = toDTOCommon(vScript, stateScript, null);
		// A purged script returns only the common fields, with no elements or remote properties.
		if (dto.isPurged()) {
			return dto;
		}

		if (stateScript instanceof IManualExecutionScript) {
			IManualExecutionScript manual = (IManualExecutionScript) stateScript;
			// Step elements come from the lookup stored for this exact state id, which keeps the
			// steps consistent with the fetched state.
			IManualExecutionScriptStepLookup lookup = getService(IManualExecutionScriptStepLookupService.class)
					.findScriptStepLookupByScript_StateId(manual, UUID.valueOf(scriptStateID));

			List<IExecutionElement2Helper> elem2helpers = lookup.getElement2Helpers();
			// An absent or empty element list leaves the DTO with no elements.
			if (elem2helpers != null && elem2helpers.size() > 0) {
				ExecutionElementDTO[] elementsDTO = element2sToDTOs(elem2helpers, vScript,
						manual.getExecutionVariables(), lookup.getManualExecutionScript(),
						lookup.getScriptStateIdentifier(), vScript.isArchived());
				((ManualExecutionScriptDTO) dto).getElements().addAll(Arrays.asList(elementsDTO));
			}
		} else if (stateScript instanceof IRemoteExecutionScript) {
			IRemoteExecutionScript remote = (IRemoteExecutionScript) stateScript;
			// The cast relies on toDTOCommon producing a RemoteExecutionScriptDTO for a remote
			// script.
			RemoteExecutionScriptDTO remoteDto = (RemoteExecutionScriptDTO) dto;
			remoteDto.getProperties().addAll(propertiesToDTO(remote.getProperties()));
			remoteDto.setAdapterId(remote.getAdapterId());
			remoteDto.setFullPath(remote.getFullPath());
			remoteDto.setManagedByAdapter(remote.isManagedByAdapter());
			remoteDto.setRelativePath(remote.getRelativePath());
			remoteDto.setSharePrefix(remote.getSharePrefix());
			Map<String, IVariableValue> inputParamMap = remote.getInputParameters();
			Set<String> inputParams = inputParamMap.keySet();
			// Each input parameter becomes a name and value entry, in the map's key iteration
			// order.
			for (String paramName : inputParams) {
				IVariableValue value = inputParamMap.get(paramName);
				VariableMapEntryDTO varDto = RestFactory.eINSTANCE.createVariableMapEntryDTO();
				varDto.setName(paramName);
				varDto.setValue(value.getValue());
				remoteDto.getInputParameters().add(varDto);
			}
		}
		
		return dto;
	}

	private IExecutionScriptService getExecutionScriptService() {
		IExecutionScriptService scriptService = getService(IExecutionScriptService.class);
		return scriptService;
	}

	protected ExecutionScriptSummaryDTO scriptToSummaryDTO(IVersionedExecutionScript vSript, boolean light,
			IPagedSearchRestService.PagedSearchParamWrapper paramWrapper, ITestCase parentTestCase)
			throws TeamRepositoryException {

		IExecutionScriptService scriptSvc = getService(IExecutionScriptService.class);
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		IExecutionScript script = scriptSvc.getExecutionScript(vSript);
		ExecutionScriptSummaryDTO dto = RestFactory.eINSTANCE.createExecutionScriptSummaryDTO();
		dto.setVersionableItemId(vSript.getItemId().getUuidValue());

		// Print requests get a DTO holding only the versionable item id. Every field below is for
		// rendering and is skipped.
		if (paramWrapper.isPrintCmd) {
			// nothing else to do here. rest of the function should do any
			// processing that is required for rendering data only.
			return dto;
		}

		dto.setId(script.getId());
		dto.setItemId(script.getItemId().getUuidValue());
		dto.setLocked(script.isLocked());
		// A purged snapshot gets no snapshot suffix or snapshot info and falls back to the plain
		// script name.
		if (vSript.isSnapshot() && !vSript.isPurged()) {
			SnapshotInfo snapshotInfo = createSnapshotInfo(vSript);
			dto.setName(script.getName() + getSnapshotPostfixName(snapshotInfo));
			dto.setSnapshotInfoName(vSript.getName());
			dto.setSnapshotInfoRevision(vSript.getRevision());
		} else {
			dto.setName(script.getName());
		}

		SimpleExtensionType type = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
		dto.setScriptTypeId(type.getId());
		dto.setScriptTypeName(type.getName());
		if (vSript.modified() != null) {
			dto.setModified(Long.toString(vSript.modified().getTime()));
		}

		// Team area, custom attributes and state are read from the script only while the version
		// is not purged.
		if (!vSript.isPurged()) {
			String[] ta = getTeamAreaData(script.getProcessArea());
			if (ta != null) {
				dto.setTeamArea(ta[0]);
				dto.setTeamAreaName(ta[1]);
			}

			if (paramWrapper.resolveCustomAttributes) {
				dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(script));
			}

			dto.setState(script.getState());
			dto.setStateId(script.getStateId().getUuidValue());
		}
		dto.setArchived(script.isArchived());
		dto.setPurged(vSript.isPurged());

		// Light mode, used by toMinimalDTO, skips every fetch in this block, including
		// contributors, categories, parent test cases, keywords and copied artifacts. The
		// datapool, link-type, configuration and step-count data below are still filled.
		if (!light) {
			IContributorHandle modifiedBy = vSript.getModifiedBy();
			// The modifier is fetched only for archived or purged versions, where it is shown in
			// place of the owner details.
			if (modifiedBy != null && (vSript.isArchived() || vSript.isPurged())) {
				IContributor contributor = (IContributor) rSvc.fetchItem(modifiedBy, null);
				dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
			}

			ProcessAreaRepository processRepository = makeProcessAreaRepository();
			// The project area is resolved from the script's process area. It scopes the category,
			// parent test case and keyword lookups below.
			IProjectAreaHandle projectArea = processRepository.readProjectAreaProperty(script.getProcessArea());

			if (!vSript.isPurged()) {
				IContributor owner = getOwnerByHandleOrUnnasignedWhenNull(script.getOwner());
				dto.setOwnerName(owner.getName());
				dto.setOwnerItemId(owner.getItemId().getUuidValue());

				if (script.getOriginator() != null) {
					IContributor createdBy = (IContributor) rSvc.fetchItem(script.getOriginator(), null);
					dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(createdBy));
				}

				if (paramWrapper.resolveCategories) {
					ICategoryHandle[] keywordHandles = (ICategoryHandle[]) script.getCollections().toArray(
							new ICategoryHandle[script.getCollections().size()]);
					CategoryDTO[] categoryDTOs = categoriesToDTO(keywordHandles,
							getService(ICategoryRestService.class), getExecutionScriptService(), script, projectArea,
							true);
					dto.getCategories().addAll(Arrays.asList(categoryDTOs));
				}
			}

			if (paramWrapper.resolveParentTestCases) {
				IVersionedTestCase[] parentTestCases = getService(ITestCaseService.class).findTestCasesByTestScript(
						projectArea, vSript);
				if (parentTestCases.length > 0) {
					TestCaseSummaryDTO[] caseDTOs = testCasesToSummaryDTOs(parentTestCases);
					dto.getTestCaseSummary().addAll(Arrays.asList(caseDTOs));
				}
			}

			if (paramWrapper.resolveParentKeywords) {
				IKeyword[] parentKeywords = getService(IKeywordService.class).findAllKeywordsWithScript(vSript,
						projectArea);
				if (parentKeywords.length > 0) {
					KeywordSummaryDTO[] keywordDTOs = keywordToSummaryDTOs(parentKeywords);
					dto.getKeywordSummary().addAll(Arrays.asList(keywordDTOs));
				}
			}

			if (paramWrapper.resolveUsedKeywords) {
				List<IItemHandle> keywordHandles = script.getUsedKeywords();
				// The fetch is skipped when no keywords are used. Every fetched item is treated as
				// an IKeyword.
				if (keywordHandles.size() > 0) {
					IItem[] items = rSvc.fetchItems(keywordHandles.toArray(new IItemHandle[keywordHandles.size()]),
							null);
					List<IItem> keywords = Arrays.asList(items);
					KeywordSummaryDTO[] keywordDTOs = keywordToSummaryDTOs(keywords
							.toArray(new IKeyword[keywords.size()]));
					dto.getUsedKeywordSummary().addAll(Arrays.asList(keywordDTOs));
				}
			}
			addCopiedArtifactsToDTO(vSript, dto);
		}

		if (!vSript.isPurged()) {
			ILinkService lSvc = getService(ILinkService.class);
			ILinkServiceLibrary library = (ILinkServiceLibrary) lSvc.getServiceLibrary(ILinkServiceLibrary.class);
			String datapoolItemId = PlanningRestUtil.getDatapoolItemIdFromTestScript(library, rSvc, script);
			if (datapoolItemId != null) {
				dto.setDatapoolItemId(datapoolItemId);

				// Get the record selection from the test case, if any
				IDatapoolRecordSelectionCriteriaHandle testCaseRecordSelectionHandle = null;
				// The map stays null when there is no parent test case, so the loop below is
				// skipped.
				List<IScriptDatapoolRecordSelectionMap> scriptRecordMap = null;
				if (parentTestCase != null) {
					scriptRecordMap = parentTestCase.getScriptDatapoolRecordSelectionMap();
				}
				if (scriptRecordMap != null) {
					for (IScriptDatapoolRecordSelectionMap sdrs : scriptRecordMap) {
						// The first map entry whose script matches this script wins, and later
						// entries for the same script are ignored.
						if (sdrs.getExecutionScript().sameItemId(script)) {
							testCaseRecordSelectionHandle = sdrs.getRecordSelectionCriteria();
							break;
						}
					}
				}
				// The test case's record selection only arises when a parent test case was passed
				// in. Calls that pass a null test case never set it, and they still report the
				// script's own selection below.
				if (testCaseRecordSelectionHandle != null) {
					IDatapoolRecordSelectionCriteria selection = (IDatapoolRecordSelectionCriteria) rSvc.fetchItem(
							testCaseRecordSelectionHandle, null);
					// The test case's selection is reported only when it points at the same
					// datapool that is linked to the script, so a selection for another datapool
					// is dropped.
					if (datapoolItemId.equals(selection.getDatapool().getItemId().getUuidValue())) {
						DatapoolRecordSelectionDTO selectionDTO = RestFactory.eINSTANCE
								.createDatapoolRecordSelectionDTO();
						selectionDTO.setVariableItemId(selection.getDatapoolVariable().getItemId().getUuidValue());
						selectionDTO.setValue(selection.getValue());
						selectionDTO.setVariableName(PlanningRestUtil.getDatapoolvariableName(rSvc,
								selection.getDatapoolVariable()));
						dto.setTestCaseRecordSelection(selectionDTO);
					}
				}

				// Get the record selection from the script, if any
				IDatapoolRecordSelectionCriteriaHandle selectionHandle = script.getDatapoolRecordSelectionCriteria();
				if (selectionHandle != null) {
					IDatapoolRecordSelectionCriteria selection = (IDatapoolRecordSelectionCriteria) rSvc.fetchItem(
							selectionHandle, null);
					DatapoolRecordSelectionDTO selectionDTO = RestFactory.eINSTANCE.createDatapoolRecordSelectionDTO();
					selectionDTO.setVariableItemId(selection.getDatapoolVariable().getItemId().getUuidValue());
					selectionDTO.setValue(selection.getValue());
					selectionDTO.setVariableName(PlanningRestUtil.getDatapoolvariableName(rSvc,
							selection.getDatapoolVariable()));
					dto.setDatapoolRecordSelection(selectionDTO);
				}
			}

			// Add in link types
			if (paramWrapper.traceabilityViewType) {
				addLinksTypeToDTO(dto,
						getValidatesRequirementLinkTypeDTO(script, (vSript.getRevision() > 0) ? true : false));
			}
		}

		IQualityManagerConfigurationExecutionService configSvc = getService(IQualityManagerConfigurationExecutionService.class);
		// The configuration info and step count are set for every version, purged or not and light
		// or not.
		dto.setFgc(configSvc.getFGCInfoDTO((vSript)));

		dto.setScriptStepCount(vSript.getScriptStepCount());

		return dto;

	}

}
