package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rqm.common.IPagedSearchParticipant;
import com.ibm.rqm.common.StateHandle;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteria;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IExecutionElement;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Handle;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CopiedArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.DatapoolRecordSelectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionElementDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.KeywordSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ManualExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RemoteExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.VariableMapEntryDTO;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class ManualExecutionScriptRestService extends TestArtifactCountRestCommon implements IManualExecutionScriptRestService, IPagedSearchParticipant {
	
	/**
	 * Builds one summary per versioned test case, in input order. The result has the same length
	 * as the input, so an empty array gives an empty result.
	 */
	protected TestCaseSummaryDTO[] testCasesToSummaryDTOs(
			IVersionedTestCase[] vTestCases) throws TeamRepositoryException {
		
		String clazz = TestSuiteRestService.class.getSimpleName();
		String method = "toDTO[]";
		long start = System.currentTimeMillis();
		
		IRepositoryItemService repoService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		TestCaseSummaryDTO[] dtos = new TestCaseSummaryDTO[vTestCases.length];
		int x = 0;
		for(IVersionedTestCase versionable : vTestCases) {
			ITestCase testCase = (ITestCase)versionable.getTestCase().getFullState();
			// getFullState() is null when only a handle was loaded. A snapshot that is not purged
			// must be read at its recorded state id so the name and id match that version;
			// otherwise the current item is fetched.
			if(testCase == null) {
				if(versionable.isSnapshot() && !versionable.isPurged()) {
					IAuditableHandle testCaseHandle = (IAuditableHandle)ITestCase.ITEM_TYPE.createItemHandle(versionable.getTestCase().getItemId(), versionable.getVersionStateId());
					testCase = (ITestCase)repoService.fetchState(testCaseHandle, null);
				} else {
					testCase = (ITestCase)repoService.fetchItem(versionable.getTestCase(), null);
				}
			}
			TestCaseSummaryDTO caseDto = RestFactory.eINSTANCE.createTestCaseSummaryDTO();
			caseDto.setName(testCase.getName());
			caseDto.setItemId(testCase.getItemId().getUuidValue());
			caseDto.setVersionableItemId(versionable.getItemId().getUuidValue());
			caseDto.setId(testCase.getId());
			caseDto.setArchived(versionable.isArchived());
			caseDto.setPurged(versionable.isPurged());
			
			// Modifier and modified time are only filled for archived or purged entries.
			if(versionable.isArchived() || versionable.isPurged()){
				IContributorHandle modifiedBy = versionable.getModifiedBy();
				if(modifiedBy != null){
					IContributor contributor = (IContributor)repoService.fetchItem(versionable.getModifiedBy(), null);
					caseDto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
				}
				if(versionable.modified() != null){
					caseDto.setModified(Long.toString(versionable.modified().getTime()));
				}
			}
	
			dtos[x] = caseDto;
			x++;
		}
		log.debug(clazz+"."+method+": completed toDTO (for "+dtos.length+" test cases): "+(System.currentTimeMillis()-start)+"ms");
		return dtos;
	}
	
	/**
	 * Builds one summary per keyword, in input order.
	 */
	public KeywordSummaryDTO[] keywordToSummaryDTOs(IKeyword[] keywords)
			throws TeamRepositoryException {
		
		String clazz = TestSuiteRestService.class.getSimpleName();
		String method = "toDTO[]";
		long start = System.currentTimeMillis();
		
		KeywordSummaryDTO[] dtos = new KeywordSummaryDTO[keywords.length];
		int x = 0;
		for(IKeyword keyword : keywords) {
			KeywordSummaryDTO keywordDto = RestFactory.eINSTANCE
					.createKeywordSummaryDTO();
			keywordDto.setName(keyword.getName());
			keywordDto.setItemId(keyword.getItemId().getUuidValue());
			keywordDto.setId(keyword.getId());
	
			dtos[x] = keywordDto;
			x++;
		}
		log.debug(clazz+"."+method+": completed toDTO (for "+dtos.length+" test cases): "+(System.currentTimeMillis()-start)+"ms");
		return dtos;
	}
	
	/**
	 * Skips a null link type, such as the one getValidatesRequirementLinkTypeDTO returns when no
	 * links were found.
	 */
	private void addLinksTypeToDTO(ExecutionScriptSummaryDTO dto, TestArtifactLinkTypeDTO linkTypeDTO) throws TeamRepositoryException {
		if(linkTypeDTO != null){
			dto.getLinkTypeDTOs().add(linkTypeDTO);
		}
	}
	/**
	 * Builds the validates-requirement link type for a script from the links on its steps. Returns
	 * null if none were found.
	 */
	private TestArtifactLinkTypeDTO getValidatesRequirementLinkTypeDTO(IExecutionScript script, boolean isSnapshot) throws TeamRepositoryException {
		ILinkService linkSvc = (ILinkService)this.getService(ILinkService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
		IManualExecutionScriptStepLookupService lookupSvc = (IManualExecutionScriptStepLookupService)this.getService(IManualExecutionScriptStepLookupService.class);
		
		String linkTypeString = null;
		// Live and snapshot scripts use different link types; the choice here must match the one
		// used in the lookup loop below or the DTO type will not describe the links put into it.
		if(!isSnapshot){
			linkTypeString = "com.ibm.rqm.calmrequirement.linkType.testStep";
		}
		else{
			linkTypeString = "com.ibm.rqm.calmrequirement.linkType.testStep.for.snapshot";
		}
		TestArtifactLinkTypeDTO linkTypeDTO = this.linkTypeToDTO(ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeString).getTargetEndPointDescriptor());

		if(script instanceof IManualExecutionScript){
			IManualExecutionScript manualScript = (IManualExecutionScript)script;
			UUID scriptStateId = CommonUtils.resolveStateId(manualScript, rSvc);
			IManualExecutionScriptStepLookup lookup = lookupSvc.findScriptStepLookupByScript_StateId(manualScript, scriptStateId);
			//Use a set to avoid UI display duplicates for the same calmLink
			Set<String> calmLinksSet = new HashSet<String>();
			List<IExecutionElement2Helper> helpers = lookup.getElement2Helpers();
			for(IExecutionElement2Helper helper :  helpers){
				IExecutionElement2Handle elementH = helper.getElement2();
				List<ILink> existingCalmReqLinks = null;
				if(!isSnapshot){
					existingCalmReqLinks = Util.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", elementH, linkSvc) ;
				}
				else{
					// Snapshot links hang off the element's state, not the live item, so a state
					// handle built from the helper's stored state id is used as the link source in
					// place of the element handle.
					StateHandle fakeHandle = new StateHandle(helper.getElement2StateIdentifier(), IExecutionElement2.ITEM_TYPE);
					existingCalmReqLinks = Util.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep.for.snapshot", fakeHandle, linkSvc) ;
				}
				for(ILink link : existingCalmReqLinks){
					IReference target = link.getTargetRef();
					if(target.isItemReference()){

						IItemReference ref = (IItemReference)link.getTargetRef();
						IItemHandle handle = ref.getReferencedItem();
						IItem item = rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
						EObject eobject = (EObject)item.getAdapter(EObject.class);
						// The "calmLink" value is read reflectively through EMF by feature name,
						// so a rename of that feature in the model yields a null feature here
						// instead of a compile error.
						EStructuralFeature calmLinkFeature = eobject.eClass().getEStructuralFeature("calmLink");
						String calmLink = (String)eobject.eGet(calmLinkFeature);
						if(!calmLinksSet.contains(calmLink)){
							TestArtifactLinkDTO linkDTO = RestFactory.eINSTANCE.createTestArtifactLinkDTO();
							linkDTO.setUrl(calmLink);
							linkDTO.setComment(ref.getComment());
							calmLinksSet.add(calmLink);
							linkTypeDTO.getLinkDTOs().add(linkDTO);
						}
					}
				}

			}
		}
		// Returns null rather than an empty link type so callers can pass the result straight to
		// addLinksTypeToDTO, which skips nulls. A non-manual script always ends up here with no
		// links.
		if(linkTypeDTO.getLinkDTOs().isEmpty()){
			return null;
		}
		return linkTypeDTO;
	}
	
	/**
	 * A null dtoParam falls back to default parameters.
	 */
	private ExecutionScriptDTO toDTO(IVersionedExecutionScript vScript, ParamsScriptToDTO dtoParam, boolean isFromDraft) throws TeamRepositoryException {
		if(dtoParam == null){
			dtoParam = new ParamsScriptToDTO();
		}
		
		IExecutionScriptService scriptSvc = (IExecutionScriptService)this.getService(IExecutionScriptService.class);
		IExecutionScript script = scriptSvc.getExecutionScript(vScript);
		IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
		
		ExecutionScriptDTO dto = this.toDTOCommon(vScript, script, dtoParam);
		// A purged script keeps only the common fields; no elements, links, datapool or copy info
		// are loaded for it.
		if (dto.isPurged()) {
			return dto;
		}
		if(script instanceof IManualExecutionScript){
			IManualExecutionScript manual = (IManualExecutionScript)script;
			// The casts to ManualExecutionScriptDTO in this branch assume toDTOCommon created that
			// DTO type for a manual script.
			if(manual.getTemplate() != null){
				((ManualExecutionScriptDTO)dto).setTemplateItemId(manual.getTemplate().getItemId().getUuidValue());
			}
			
			// A draft is read from the script's own element list, while a saved version goes
			// through the step lookup for its state id so that the elements match that version.
			if(!isFromDraft){
				UUID scriptStateId = vScript.getVersionStateId();
				IManualExecutionScriptStepLookup lookup = ((IManualExecutionScriptStepLookupService)this.getService(IManualExecutionScriptStepLookupService.class)).findScriptStepLookupByScript_StateId(manual, scriptStateId);
				List<IExecutionElement2Helper> elem2helpers = lookup.getElement2Helpers();
				// An empty or null helper list leaves the element list as it was instead of adding
				// an empty array.
				if(elem2helpers != null && elem2helpers.size() > 0) {
					ExecutionElementDTO[] elementsDTO = this.element2sToDTO(elem2helpers, vScript);
					((ManualExecutionScriptDTO)dto).getElements().addAll(Arrays.asList(elementsDTO));
				}
			}else {
				List<IExecutionElement> elems = manual.getElements();
				if(elems != null && elems.size() > 0) {		
					ExecutionElementDTO[] elementsDTO = this.elementsToDTO(elems, vScript, dtoParam.includeArchivedAttachments);
					((ManualExecutionScriptDTO)dto).getElements().addAll(Arrays.asList(elementsDTO));
				}
			}
			if(dtoParam.includeSnapshotInfo){
				SnapshotInfo ssInfo = createSnapshotInfo(vScript);
				dto.setSnapshotInfo(ssInfo);
			}
			ILinkServiceLibrary linkSvc = (ILinkServiceLibrary)((ILinkService)this.getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
			String datapoolItemId = PlanningRestUtil.getDatapoolItemIdFromTestScript(linkSvc, rSvc, script);
			
			// Record selection criteria are only reported when a datapool is linked to the script;
			// a criteria handle without a datapool is ignored.
			if(datapoolItemId != null){
				dto.setDatapoolItemId(datapoolItemId);
				IDatapoolRecordSelectionCriteriaHandle selectionHandle = script.getDatapoolRecordSelectionCriteria();
				if(selectionHandle != null){
					IDatapoolRecordSelectionCriteria selection = (IDatapoolRecordSelectionCriteria)rSvc.fetchItem(selectionHandle, null);
					DatapoolRecordSelectionDTO selectionDTO = RestFactory.eINSTANCE.createDatapoolRecordSelectionDTO();
					selectionDTO.setVariableItemId(selection.getDatapoolVariable().getItemId().getUuidValue());
					selectionDTO.setValue(selection.getValue());
					selectionDTO.setVariableName(PlanningRestUtil.getDatapoolvariableName(rSvc, selection.getDatapoolVariable()));
					((ManualExecutionScriptDTO)dto).setDatapoolRecordSelection(selectionDTO);
				}
			}
		}
		else if(script instanceof IRemoteExecutionScript){
			IRemoteExecutionScript remote = (IRemoteExecutionScript)script;
			// Assumes toDTOCommon created a RemoteExecutionScriptDTO for a remote script.
			RemoteExecutionScriptDTO remoteDto = (RemoteExecutionScriptDTO)dto;
			remoteDto.getProperties().addAll(this.propertiesToDTO(remote.getProperties()));
			remoteDto.setAdapterId(remote.getAdapterId());
			remoteDto.setFullPath(remote.getFullPath());
			remoteDto.setManagedByAdapter(remote.isManagedByAdapter());
			remoteDto.setRelativePath(remote.getRelativePath());
			remoteDto.setSharePrefix(remote.getSharePrefix());
			
			Map<String, IVariableValue> inputParamMap = remote.getInputParameters();
			Set<String> inputParams = inputParamMap.keySet();
			// Each input parameter becomes one name/value entry; map order decides the entry
			// order.
			for(String paramName : inputParams){
				IVariableValue value = inputParamMap.get(paramName);
				VariableMapEntryDTO varDto = RestFactory.eINSTANCE.createVariableMapEntryDTO();
				varDto.setName(paramName);
				varDto.setValue(value.getValue());
				remoteDto.getInputParameters().add(varDto);
			}
			
			LabResourceHandle favoritMachine = remote.getFavoriteMachine();
			if(favoritMachine != null){
				// Only the name and internal id of the lab resource are fetched, which is all the
				// DTO needs from it.
				String[] machineProfile = new String[]{ LmPackage.eINSTANCE.getLabResource_Name().getName(), LmPackage.eINSTANCE.getLabResource_InternalId().getName() };
				LabResource labResourceNameId = (LabResource)rSvc.fetchItem(favoritMachine, machineProfile);
				remoteDto.setFavoriteMachineId(labResourceNameId.getInternalId());
				remoteDto.setFavoriteMachineItemId(favoritMachine.getItemId());
				remoteDto.setFavoriteMachineName(labResourceNameId.getName());
			}
			remoteDto.setAdapterId(remote.getAdapterId());

		}
		// Copy info and configuration info are added for every script that is not purged, manual,
		// remote or otherwise.
		addCopiedArtifactsToDTO(vScript,dto);
		
		IQualityManagerConfigurationExecutionService fgcExecutionSvc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
		dto.setFgc(fgcExecutionSvc.getFGCInfoDTO(vScript));
		
		return dto;
	}

	/**
	 * Full DTO variant: records copied-to and copied-from links but not the copy root.
	 */
	private void addCopiedArtifactsToDTO(IVersionableItem versionable, final ExecutionScriptDTO dto) throws TeamRepositoryException {
		addCopiedArtifactsToDTO(versionable, new SetCopyInfoOnDTO(this) {
			@Override
			public void addCopiedToArtifacts(List<CopiedArtifactLinkDTO> linkDTOs) {
				dto.getCopiedToArtifacts().addAll(linkDTOs);
			}

			@Override
			public void addCopiedFromArtifact(CopiedArtifactLinkDTO linkDTO) {
				dto.setCopiedFromArtifact(linkDTO);
			}

			@Override
			public void addCopiedRootArtifact(CopiedArtifactLinkDTO linkDTO) {
				// Copy root not needed
			}
		});
	}
	
	/**
	 * Summary variant: skips resolving copied-to references, which are not shown, and records
	 * copied-from and the copy root.
	 */
	private void addCopiedArtifactsToDTO(IVersionableItem versionable, final ExecutionScriptSummaryDTO dto) throws TeamRepositoryException {
		addCopiedArtifactsToDTO(versionable, new SetCopyInfoOnDTO(this) {
			@Override
			public boolean resolveCopiedToReferences() {
				return false;
			}

			@Override
			public void addCopiedToArtifacts(List<CopiedArtifactLinkDTO> linkDTOs) {
				// Copied to IDs not needed
			}

			@Override
			public void addCopiedFromArtifact(CopiedArtifactLinkDTO linkDTO) {
				dto.setCopiedFromArtifact(linkDTO);
			}

			@Override
			public void addCopiedRootArtifact(CopiedArtifactLinkDTO linkDTO) {
				dto.setCopiedRootArtifact(linkDTO);
			}
		});
	}
}
