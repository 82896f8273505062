package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.IPagedSearchParticipant;
import com.ibm.rqm.planning.common.IArtifactAttribute;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.internal.registry.ManualStepPredefinedAttributeRegistry;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeValueRestService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.editor.dto.ArtifactAttribute;
import com.ibm.rqm.planning.common.web.editor.dto.CustomAttribute;
import com.ibm.rqm.planning.common.web.editor.dto.CustomAttributeEnumerationValue;
import com.ibm.rqm.planning.common.web.editor.dto.EditorFactory;
import com.ibm.rqm.planning.common.web.editor.dto.PredefinedAttribute;
import com.ibm.rqm.planning.common.web.rest.dto.CustomAttributeEnumerationValueDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SectionDTO;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({"restriction"})
public class ManualExecutionScriptRestService extends TestArtifactCountRestCommon
		implements IManualExecutionScriptRestService, IPagedSearchParticipant {

	// Returns a replacement copy of the content only when its stored delta predecessor no longer
	// exists; returns null when the content is null, has no predecessor, or the predecessor is
	// still present, so callers must treat null as "keep the existing content".
	private IContent computeRepairedContent(final IContent content) throws TeamRepositoryException {
		if (content != null) {
		
			// The cast to Content assumes every IContent passed in is a Content; any other
			// implementation fails with a ClassCastException here.
			UUID deltaPredecessor = ((Content) content).getDeltaPredecessor();
			if (deltaPredecessor != null && !contentExists(deltaPredecessor)) {
			// content may contain a deleted delta predecessor, content repair needed
			String contentString = fromIContent(content);
			IContent newContent = createIContentObject(contentString, "application/xhtml+xml");
			return newContent;
			}
		}

		return null;
	}

	private boolean contentExists(UUID uuid) throws TeamRepositoryException {
		return ((IInternalContentService) getService(IInternalContentService.class)).contentExists(uuid);
	}
	
	@Override
	public void archiveFollowUp(IItemHandle scriptItemHandle) throws TeamRepositoryException {
		// Archiving follow-up is rejected outright for scripts, so any caller reaching this path
		// gets an exception rather than a no-op.
		throw new TeamRepositoryException("archiveFollowUp Not Supported");
	}

	@Override
	public String getWorkflowType() {
		return IWorkflowService.WorkflowType.TESTSCRIPT.name();
	}
	
	@Override
	public List<ArtifactAttribute> getManualStepAttributes(ParamsArtifactAttribute param) throws TeamRepositoryException {
		// The project area id is required because custom attributes are looked up per process area
		// below.
		if(!RestUtils.isParameterSet(param.projectAreaItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Planning_ProjectAreaNotProvided"));
		}
		
		// Predefined attributes come first, in registry order, followed by the custom attributes
		// of the manual-step scope; clients see this combined order.
		List<ArtifactAttribute> attributes = new ArrayList<>();
		List<String> predefinedAttributes = ManualStepPredefinedAttributeRegistry.getInstance().getPredefinedAttributeForManualStep();
		
		for(String predefinedAttribute : predefinedAttributes) {
			ArtifactAttribute attribute = getAttributeDTOForPrfinedAttribute(predefinedAttribute);
			attributes.add(attribute);
		}
		
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ICustomAttributeRestService custSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
		ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class);
		ICustomAttributeRestService.ParamsGetCustomAttributes custParams = new ICustomAttributeRestService.ParamsGetCustomAttributes();
		custParams.processAreaUUID = param.projectAreaItemId;
		custParams.scope = ItemScope.MANUAL_STEP_LITERAL.getName();
		// Values are resolved here, but the DTO below is built with includeValue false, so only
		// each attribute's default value is copied, not the full enumeration list.
		custParams.resolveValues = true;
		
		for(ICustomAttribute customAttribute : custSvc.getCustomAttributes(custParams)) {
			ArtifactAttribute attribute = getAttributeDTOForCustomAttribute(customAttribute, valueSvc, param.projectAreaItemId.getUuidValue(), false, rSvc);
			attributes.add(attribute);
		}
		
		return attributes;
	}
	
	@Override
	public ArtifactAttribute[] getManualStepAttributeForScript(IManualExecutionScript script) throws TeamRepositoryException {
		IManualExecutionScriptService manualSvc = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class);
		
		List<IArtifactAttribute> manualStepAttributes = new ArrayList<IArtifactAttribute>();
		
		List<ISection> sections = script.getManualScriptSections();
		
		// A script with no stored sections still gets attributes from its template's sections.
		if(sections == null || sections.isEmpty()) {
			ITemplate template = manualSvc.getTemplateFromScript(script);
			sections = manualSvc.getSectionFromScriptTemplate(template);
		}
		
		// Only the first section with the manual id is used; if none matches, the result is an
		// empty array.
		for(ISection section : sections) {
			if(section.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")) {
				List<IArtifactAttribute> attributes = section.getArtifactAttributes();
				
				// An empty attribute list means nothing was saved for this section, so the
				// template's defaults for the same section id are used instead.
				if(attributes == null || attributes.isEmpty()) {
					// It might be the case that the the value of the sections are not saved which is the
					// default behavior, if this is the case take the default attributes and return them
					ITemplate template = manualSvc.getTemplateFromScript(script);
					List<ISection> defaultSections = manualSvc.getSectionFromScriptTemplate(template);
					Iterator<ISection> iterator = defaultSections.iterator();
					while(iterator.hasNext()) {
						ISection defaultSection = iterator.next();
						if(defaultSection.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")) {
							List<IArtifactAttribute> defaultAttributes = defaultSection.getArtifactAttributes();
							manualStepAttributes.addAll(defaultAttributes);
							// Stops at the first matching template section so defaults are never
							// added twice.
							break;
						}
					}
				} else {
					manualStepAttributes.addAll(attributes);
				}
				
				// Leaves the loop after the first manual section so attributes from a duplicate
				// section id are not appended.
				break;
			}
		}
		
		List<ArtifactAttribute> attributes = new ArrayList<ArtifactAttribute>();
		
		// Enumeration values are looked up against the script's own process area.
		IProjectAreaHandle paHandle = createProjectAreaHandle(script.getProcessArea().getItemId().getUuidValue());
		
		for(IArtifactAttribute manualStepAttribute : manualStepAttributes) {
			ICustomAttributeHandle customAttributeHandle = manualStepAttribute.getCustomAttribute();
			// An attribute entry carries either a custom attribute handle or a predefined id; a
			// null handle is taken to mean predefined.
			if(customAttributeHandle != null) {
				ICustomAttribute customAttribute = (ICustomAttribute) rSvc.fetchItem(customAttributeHandle, null);
				ArtifactAttribute attribute = getAttributeDTOForCustomAttribute(customAttribute, valueSvc, paHandle.getItemId().getUuidValue(), true, rSvc);
				attributes.add(attribute);
			} else {
				ArtifactAttribute attribute = getAttributeDTOForPrfinedAttribute(manualStepAttribute.getPredefinedAttributeId());
				attributes.add(attribute);
			}
		}
		
		return attributes.toArray(new ArtifactAttribute[attributes.size()]);
	}

	private ArtifactAttribute getAttributeDTOForPrfinedAttribute(String predefinedAttribute) {
		PredefinedAttribute preAttr = EditorFactory.eINSTANCE.createPredefinedAttribute();
		preAttr.setId(predefinedAttribute);
		// The required flag comes from the registry, not from the stored attribute.
		preAttr.setRequired(ManualStepPredefinedAttributeRegistry.getInstance().isRequiedAttribute(predefinedAttribute));
		ArtifactAttribute attribute = EditorFactory.eINSTANCE.createArtifactAttribute();
		attribute.setPredefinedAttribute(preAttr);
		return attribute;
	}

	// Copies a custom attribute into an editor DTO. With includeValue true and type value 4, all
	// enumeration values are listed in alphabetical order; in every other case only a default
	// value that is neither archived nor purged is set.
	private ArtifactAttribute getAttributeDTOForCustomAttribute(ICustomAttribute customAttribute,
			ICustomAttributeValueRestService valueSvc, String projectArea, boolean includeValue, IRepositoryItemService rSvc) throws TeamRepositoryException {
		ArtifactAttribute attribute = EditorFactory.eINSTANCE.createArtifactAttribute();
		CustomAttribute attributeDto = EditorFactory.eINSTANCE.createCustomAttribute();
		attributeDto.setItemId(customAttribute.getItemId().getUuidValue());
		attributeDto.setIdentifier(customAttribute.getIdentifier());
		attributeDto.setScope(customAttribute.getScope().getName());
		attributeDto.setType(customAttribute.getType().getName());
		attributeDto.setRequired(customAttribute.isRequired());
		attributeDto.setExternalURI(customAttribute.getExternalURI());
		attributeDto.setName(customAttribute.getName());
		attributeDto.setArchived(customAttribute.isArchived());
		attributeDto.setPurged(customAttribute.isPurged());
		
		if (customAttribute.getAdditionalEditableScope() != null) {
			attributeDto.setAdditionalEditableScope(customAttribute.getAdditionalEditableScope().getLiteral());
		}
		
		// type value 4: list all enumeration values; otherwise only the default value
		if(includeValue && customAttribute.getType().getValue() == 4) {
			ICustomAttributeValueRestService.ParamsGetCustomAttributeValue params = new ICustomAttributeValueRestService.ParamsGetCustomAttributeValue();
			params.processArea = projectArea;
			params.customAttributeItemId = customAttribute.getItemId().getUuidValue();
			params.isSortAlphabetically = true;
			CustomAttributeEnumerationValueDTO[] values = valueSvc.getCustomAttributeValuesDTO(params);
			if(values != null && values.length > 0) {
				for(CustomAttributeEnumerationValueDTO value : values) {
					CustomAttributeEnumerationValue customValue = EditorFactory.eINSTANCE.createCustomAttributeEnumerationValue();
					customValue.setItemId(value.getItemId());
					customValue.setName(value.getName());
					customValue.setIsDefault(value.isIsDefault());
					customValue.setArchived(value.isArchived());
					customValue.setPurged(value.isPurged());
					// If several values are flagged default, the last one in sorted order becomes
					// the DTO default.
					if(value.isIsDefault()) {
						attributeDto.setDefaultValue(customValue);
					}
					attributeDto.getValues().add(customValue);
				}
			}
		} else {
			ICustomAttributeValueHandle handle = customAttribute.getDefaultEnumerationValue();
			// No default handle leaves the DTO without a default value.
			if(handle != null) {
				ICustomAttributeValue defaultValue = (ICustomAttributeValue) rSvc.fetchItem(handle, null);
				//Check for Purged or Archived and don't add default value.
				if (!defaultValue.isArchived() && !defaultValue.isPurged()) {
					CustomAttributeEnumerationValue customValue = EditorFactory.eINSTANCE.createCustomAttributeEnumerationValue();
					customValue.setItemId(defaultValue.getItemId().getUuidValue());
					customValue.setName(defaultValue.getName());
					customValue.setArchived(defaultValue.isArchived());
					customValue.setPurged(defaultValue.isPurged());
					attributeDto.setDefaultValue(customValue);
				}
			}
		}
		
		attribute.setCustomAttribute(attributeDto);
		return attribute;
	}
	
	@Override
	protected SectionDTO sectionToDTO(ISection section) throws TeamRepositoryException {
		// The parent's attribute list is cleared and rebuilt here, so the manual-step conversion
		// below fully replaces whatever the superclass put in it.
		SectionDTO dto = super.sectionToDTO(section);
		List<IArtifactAttribute> artifactAttributes = section.getArtifactAttributes();
		dto.getArtifactAttributes().clear();
		// This is the DTO's live list, so adding to it fills the returned dto directly.
		List<ArtifactAttribute> attributes = dto.getArtifactAttributes();
		
		// A section with a null attribute list comes back with an empty attribute list, not the
		// parent's entries.
		if (artifactAttributes != null) {
			IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class);
			
			for(IArtifactAttribute manualStepAttribute : artifactAttributes) {
				ICustomAttributeHandle customAttributeHandle = manualStepAttribute.getCustomAttribute();
				if(customAttributeHandle != null) {
					ICustomAttribute customAttribute = (ICustomAttribute) rSvc.fetchItem(customAttributeHandle, null);
					// Here the values are resolved against the custom attribute's own project area
					// rather than any script area.
					ArtifactAttribute attribute = getAttributeDTOForCustomAttribute(customAttribute, valueSvc, customAttribute.getProjectArea().getItemId().getUuidValue(), true, rSvc);
					attributes.add(attribute);
				} else {
					ArtifactAttribute attribute = getAttributeDTOForPrfinedAttribute(manualStepAttribute.getPredefinedAttributeId());
					attributes.add(attribute);
				}
			}
		    
			return dto;
		} else {
			return dto;
		}
	}

	private ProcessAreaRepository makeProcessAreaRepository() {
		return ProcessAreaRepository.make(getItemService());
	}

}
