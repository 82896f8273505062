package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.common.IExecutionVariable;
import com.ibm.rqm.common.IExecutionVariableValue;
import com.ibm.rqm.common.IPagedSearchParticipant;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.IKeywordHandle;
import com.ibm.rqm.planning.common.IArtifactAttribute;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.IExecutionElement;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.links.LinkEndpoints;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionElementDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ItemDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.VariableMapEntryDTO;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManualExecutionScriptRestService extends TestArtifactCountRestCommon implements IManualExecutionScriptRestService, IPagedSearchParticipant {

	
	/**
	 * Builds the REST DTO for one script version; vScript supplies version-level data (archived,
	 * purged, snapshot, modified) and script supplies the content. A purged version gets only
	 * identity, name, owner and script type; everything else is filled only when the version is
	 * not purged.
	 */
	private ExecutionScriptDTO toDTOCommon(IVersionedExecutionScript vScript, IExecutionScript script, ParamsScriptToDTO dtoParam) throws TeamRepositoryException {
	
		IManualExecutionScriptService manualSvc = (IManualExecutionScriptService) this.getService(IManualExecutionScriptService.class);
		// A null parameter object falls back to default flags, so callers may pass null.
		if(dtoParam == null){
			dtoParam = new ParamsScriptToDTO();
		}
		ExecutionScriptDTO dto = null;
		
		// Only manual and remote scripts have a DTO type; any other script kind raises an
		// exception naming the class of vScript.
		if(script instanceof IManualExecutionScript){
			dto = RestFactory.eINSTANCE.createManualExecutionScriptDTO();
		} else if(script instanceof IRemoteExecutionScript){
			dto =  RestFactory.eINSTANCE.createRemoteExecutionScriptDTO();
		} else {
			throw new TeamRepositoryException(Messages.getClientString(
					"Planning_ManualExecutionScriptRestService_7", new Object[]{vScript != null ?vScript.getClass().getName(): "null"}));//$NON-NLS-1$ //$NON-NLS-2$
			
		}

		dto.setArchived(vScript.isArchived());
		dto.setPurged(vScript.isPurged());
		dto.setVersionableItemId(vScript.getItemId().getUuidValue());
		dto.setId(script.getId());
		dto.setItemId(script.getItemId().getUuidValue());
		// Snapshot names get a postfix built from the snapshot info, but purged snapshots keep the
		// plain name and carry no snapshot info.
		if(vScript.isSnapshot() && !vScript.isPurged()){
			SnapshotInfo snapshotInfo = createSnapshotInfo(vScript);
			dto.setSnapshotInfo(snapshotInfo);
			dto.setName(script.getName() + getSnapshotPostfixName(snapshotInfo));
		} else {
			dto.setName(script.getName());
		}
		
		// The modified time is sent as epoch milliseconds in string form and left unset when
		// absent.
		if(vScript.modified() != null){
			dto.setModified(Long.toString(vScript.modified().getTime()));
		}

		// owner
		IContributor owner = getOwnerByHandleOrUnnasignedWhenNull(script.getOwner());
		dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));

		// script type - encoded as a simple extension point contribution
		SimpleExtensionType type = getExecutionScriptService().getTypeByIdOrName(
				script.getProcessArea(),
				script.getScriptType());
		dto.setScriptType(type);


		if(!vScript.isPurged()){
			// resolve team area data
			String[] teamArea = getTeamAreaData(script.getProcessArea());
			if (teamArea != null){
			    dto.setTeamArea(teamArea[0]);
			    dto.setTeamAreaName(teamArea[1]);
			}

			// state data
			if(script.getStateId() != null){
				dto.setStateId(script.getStateId().getUuidValue());
			}
			dto.setState(script.getState());

			dto.setDescription(script.getDescription());
			dto.setTags(script.getTags());
			dto.setLocked(script.isLocked());
			dto.setIncludeBuiltinVars(script.isIncludeBuiltInVars());

			// who created the script
			IContributor originator = (IContributor) ((IRepositoryItemService)
					this.getService(IRepositoryItemService.class)).
					fetchItem(
							script.getOriginator(), null);
			dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(originator));

			// who modified the script
			if(script.getModifiedBy() != null){
				IContributor modifiedBy = (IContributor) this.getItemService().
						fetchItem(
								vScript.getModifiedBy(), null);
				dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(modifiedBy));
			}
			if (dtoParam.resolveWorkItems) {
				Collection<ILink> links = getExecutionScriptService()
						.findLinks(
								vScript,
								LinkEndpoints.RELATED_SCRIPT.getLinkType(),
								ITestArtifactCommon.EndpointType.TARGET);
				List<IReference> wiHandles = new ArrayList<IReference>();

				//Special handling for the multi stream case
				// If a related link exists then check the link index to make sure the link is valid
				if(this.isPLEMultiStreamEnabledInProject(dtoParam.processArea) && dtoParam.gcConfigValue != null && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#relatedTestScript")){
					// Access the Link Index Service to check if the link is valid
					IProjectAreaHandle  projectAreaHandle = createProjectAreaHandle(dtoParam.processArea);

					IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(IRQMLinkIndexService.class);
					// The script's OSLC URI is the single target queried in the link index.
					String[] targetURLs = new String[] {URLUtil.toOslcURI(getPublicRepositoryURL(),projectAreaHandle, vScript).toString()};
					ILinkIndexService.LinkQueryResults results = rqmLinkIndexService.queryForLinksToTarget(targetURLs,dtoParam.gcConfigValue,new String[] { "http://open-services.net/ns/cm#relatedTestScript" });
					Set<String> sourceURLs = new HashSet<String>();
					for(ILinkIndexService.LinkTriple remoteLink : results.links){
						sourceURLs.add(remoteLink.sourceURL);
					}
					for (ILink link : links) {
						IReference reference = link.getSourceRef();
						// Only URI references can be matched against the index's source URLs;
						// other reference kinds are dropped in this branch.
						if(reference.isURIReference()){
							IURIReference uriReference = (IURIReference)reference;
							String uri = uriReference.getURI().toString();
							// If the current link source exists in the remote link list then the link is valid
							if(sourceURLs.contains(uri)){
								wiHandles.add(link.getSourceRef());
							}
						}
					}
				} else {
					for (ILink link : links) {
						wiHandles.add(link.getSourceRef());
					}
				}
				TestArtifactWorkItemSummaryDTO[] workItemDTOs = toWorkItemSummaryDTOs(wiHandles.toArray(new IReference[wiHandles.size()]));				
				List<TestArtifactWorkItemSummaryDTO> allWorkitems = Arrays.asList(workItemDTOs);			
				dto.getWorkItems().addAll(allWorkitems);
			}

			if(script instanceof IManualExecutionScript){
				// Sections are read from the working copy of the manual script.
				List<ISection> manualSections = ((IManualExecutionScript)script.getWorkingCopy()).getManualScriptSections();
				boolean isSectionSet = false;
				boolean isManualStepSectionFound = false;
				if(manualSections != null && !manualSections.isEmpty()){
					List<ISection> sections = new ArrayList<ISection>();
					// Removes sections with a repeated id, keeping the first one seen and the
					// original order. For ids A, B, A the result is A, B.
					for (ISection manualSection : manualSections) {
						String sectionId = manualSection.getId();
						boolean found = false;
						loop:
						for (ISection section : sections) {
							if(section.getId().equals(sectionId)){
								found = true;
								break loop;
							}
						}
						if(!found){
							sections.add(manualSection);
						}
					}
					// The label lets a template match end the whole scan as soon as template
					// attributes are copied in.
					loop:
					for (ISection section : sections) {
						if(section.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")){
							isManualStepSectionFound = true;
							List<IArtifactAttribute> attributes = section.getArtifactAttributes();
							// fall back to the template's step attributes when the section has none
							if(attributes == null || attributes.isEmpty()){
								ITemplate template = manualSvc.getTemplateFromScript((IManualExecutionScript)script);
								List<ISection> sectionApplicable = manualSvc.getSectionFromScriptTemplate(template);
								for (ISection sectionAppl : sectionApplicable) {
									if(sectionAppl.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")){
										List<IArtifactAttribute>  attributesAppl = sectionAppl.getArtifactAttributes();
										// A null attribute list passes the check above but cannot
										// take these additions.
										attributes.addAll(attributesAppl);
										break loop;
									}
								}
							}
						}
					}
					// A script whose own sections lack the manual step section gets every matching
					// section from its template appended at the end.
					if(!isManualStepSectionFound){
						ITemplate template = manualSvc.getTemplateFromScript((IManualExecutionScript)script);
						List<ISection> sectionApplicable = manualSvc.getSectionFromScriptTemplate(template);
						for (ISection section : sectionApplicable) {
							if(section.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")){
								sections.add(section);
							}
						}
					}
					dto.getSections().addAll(sectionsToDTOs(sections));
					isSectionSet = true;
				}
				// A script with no sections of its own shows all sections of its template instead.
				if(! isSectionSet){
					ITemplate template = manualSvc.getTemplateFromScript((IManualExecutionScript)script);
					manualSections = manualSvc.getSectionFromScriptTemplate(template);
					dto.getSections().addAll(sectionsToDTOs(manualSections));
				}
			} else {
				dto.getSections().addAll(sectionsToDTOs(script.getSections()));
			}
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(script));
			dto.getESignatureRecords().addAll(getESignatureRecordsDTOs(script.getESignatureRecords()));

			// The collections are cast to category handles; every entry is expected to be one.
			ICategoryHandle[] categoryHandles = (ICategoryHandle[]) script.getCollections().toArray(new ICategoryHandle[script.getCollections().size()]);
			ProcessAreaRepository processRepository = makeProcessAreaRepository();
			IProjectAreaHandle projectArea = processRepository.readProjectAreaProperty(script.getProcessArea());
	
			CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles,
					(ICategoryRestService)this.getService(ICategoryRestService.class),
					this.getExecutionScriptService(), script, projectArea);
			dto.getCategories().addAll(Arrays.asList(categoryDTOs));

			// Each variable map entry becomes a name and value pair; each entry needs a non-null
			// value object.
			Map<String, IVariableValue> varMap = script.getVariableMap();
			Set<String> variables = varMap.keySet();
			for (String variableName : variables) {
				IVariableValue value = varMap.get(variableName);
				VariableMapEntryDTO varDto = RestFactory.eINSTANCE.createVariableMapEntryDTO();
				varDto.setName(variableName);
				varDto.setValue(value.getValue());
				dto.getVariableMap().add(varDto);
			}

			// Project execution variables are resolved only for snapshots and only when the caller
			// asks for them.
			if (dtoParam.resolveProjectExecutionVariable && vScript.isSnapshot()) {
				IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

				List<IArtifactExecutionVariable> aevs = script.getExecutionVariables();
				for (IArtifactExecutionVariable aev : aevs) {
					IExecutionVariable var = (IExecutionVariable) rSvc.fetchItem(aev.getExecutionVariable(), null);
					// Archived variables are left out. A variable whose value is unset or archived
					// is still listed, with no value.
					if(!var.isArchived()){
						VariableMapEntryDTO varDto = RestFactory.eINSTANCE.createVariableMapEntryDTO();
						varDto.setName(var.getName());
						if(aev.getExecutionVariableValue() != null){
							IExecutionVariableValue value = (IExecutionVariableValue)rSvc.fetchItem(aev.getExecutionVariableValue(), null);
							if(!value.isArchived()){
								varDto.setValue(value.getName());
							}
						}
						dto.getExecutionVariables().add(varDto);
					}
				}
			}

			if (dtoParam.resolveKeywords) {
				// The project area read above scopes the keyword lookup.
				IKeyword[] keywords = getExecutionScriptService().findAllKeywordsAssociatedWithScript(false, projectArea, vScript);
				for (IKeyword keyword : keywords) {
					dto.getKeywords().add(keyword.getName());
					dto.getKeywordItemIds().add(keyword.getItemId().getUuidValue());
				}

				// Finding the scripts that use these keywords is skipped for snapshots and needs
				// keyword resolution to be on.
				if (dtoParam.resolveScriptsUsingKeywords && !vScript.isSnapshot()) {
					IVersionedExecutionScriptHandle[] itemHandles = ((IManualExecutionScriptService) getService(IManualExecutionScriptService.class))
							.findAllManualScriptsUsingKeywords(false, projectArea, (IKeywordHandle[]) keywords);
					// Skips the bulk fetch when no script uses the keywords.
					if (itemHandles.length > 0) {
						// Only the item id and execution script properties are fetched, and then
						// only the name and id of each script, which is all the item DTO holds.
						IItem[] items = fetchItemsBulk(itemHandles, new String[] {IVersionedExecutionScript.ITEM_ID_PROPERTY, IVersionedExecutionScript.EXECUTION_SCRIPT_PROPERTY});
						for (IItem item : items) {
							IVersionedExecutionScript vsItem = (IVersionedExecutionScript)item;
							IExecutionScript esItem = getExecutionScriptService().getExecutionScriptByProperty(vsItem, new String[] {IExecutionScript.NAME_PROPERTY, IExecutionScript.ID_PROPERTY});
							ItemDTO itemDto = RestFactory.eINSTANCE.createItemDTO();
							itemDto.setId(Integer.toString(esItem.getId()));
							itemDto.setName(esItem.getName());
							itemDto.setItemId(vsItem.getItemId().getUuidValue());
							dto.getScriptsUsingKeywords().add(itemDto);
						}
					}
				}
			}
		}
		return dto;
	}
	
	/**
	 * Convert an array of IExecutionElement2s to DTOs. for manual test script The DTO array must be ordered. 
	 * Includes the execution element's variables and values.
	 * 
	 * @param elem2helpers  the elements to convert
	 * @return  array of the corresponding DTOs
	 * @throws TeamRepositoryException
	 */
	public ExecutionElementDTO[] element2sToDTO(List<IExecutionElement2Helper> elem2helpers, IVersionedExecutionScript vScript) throws TeamRepositoryException{
		IManualExecutionScript script = null;
		// A snapshot reads the script state of that version. A live script reads its current item.
		if (vScript.isSnapshot()){
			IManualExecutionScriptHandle h = (IManualExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(vScript.getExecutionScript().getItemId(),
					vScript.getVersionStateId());
			script = (IManualExecutionScript) ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchState(h,null);
		} else {
			script = (IManualExecutionScript) ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchItem(vScript.getExecutionScript(), null);
		}
		 // Archived steps are allowed exactly when the version itself is archived.
		 return element2sToDTOs(elem2helpers,vScript,script.getExecutionVariables(),script, script.getStateId(), vScript.isArchived());
	}

	
	/**
	 * Convert an array of IExecutionElement2s to DTOs. for manual test script The DTO array must be ordered. 
	 * Includes the execution element's variables and values.
	 * 
	 * @param elem2helpers  the elements to convert
	 * @return  array of the corresponding DTOs
	 * @throws TeamRepositoryException
	 */
	private ExecutionElementDTO[] element2sToDTOs(List<IExecutionElement2Helper> elem2helpers, IVersionedExecutionScript vScript,List<IArtifactExecutionVariable> variables, IManualExecutionScriptHandle mScriptH, UUID scriptStateUUID, boolean allowArchivedStep) throws TeamRepositoryException{
		List<ExecutionElementDTO> dtos = new ArrayList<ExecutionElementDTO>();
		int stepIndex = 0;
		for (IExecutionElement2Helper element : elem2helpers) {
			stepIndex++;
			dtos.add(element2ToDTO(element,vScript,variables,stepIndex,mScriptH, scriptStateUUID, allowArchivedStep));
		}
		return dtos.toArray(new ExecutionElementDTO[dtos.size()]);
	}


	/**
	 * Convert an array of IExecutionElements to DTOs. The DTO array must be ordered.
	 * 
	 * @param elements  the elements to convert
	 * @return  array of the corresponding DTOs
	 * @throws TeamRepositoryException
	 */
	private ExecutionElementDTO[] elementsToDTO(List<IExecutionElement> elements, IVersionedExecutionScript vScript, boolean includeArchivedAttachments) throws TeamRepositoryException{
		List<ExecutionElementDTO> dtos = new ArrayList<ExecutionElementDTO>();
		for (IExecutionElement element : elements) {
			dtos.add(elementToDTO(element,vScript,includeArchivedAttachments));
		}
		return dtos.toArray(new ExecutionElementDTO[dtos.size()]);
	}	
}
