/*
 * Builds the change history of a test script by comparing two stored versions of its
 * versioned-script item and collecting the differences into a ChangeLog. The ChangeLog holds
 * entries (a label with an old and a new value) and events (added or removed items).
 * computeChanges first lets the base class compare the features registered in activate. It then
 * puts an empty predecessor in place of a missing one and branches on the script's item type.
 * Remote scripts are compared on adapter attributes, the command and arguments properties, input
 * parameters and the favorite machine. Manual scripts are compared step by step: content, expected
 * result, comment, assisted data, position, attachments and custom attributes. The remaining
 * overrides adapt the base class's generic comparison to variable map entries, project-level
 * execution variables, categories, custom attributes and display names.
 */
package com.ibm.rqm.execution.service.history;

import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rqm.common.IExecutionVariable;
import com.ibm.rqm.common.IExecutionVariableValue;
import com.ibm.rqm.execution.service.integration.jaxb.util.TestscriptStepUtils;
import com.ibm.rqm.integration.common.history.dto.ChangeEntry;
import com.ibm.rqm.integration.common.history.dto.ChangeEvent;
import com.ibm.rqm.integration.common.history.dto.ChangeEventType;
import com.ibm.rqm.integration.common.history.dto.ChangeLog;
import com.ibm.rqm.integration.service.history.AbstractHistoryProvider;
import com.ibm.rqm.integration.service.history.HistoryUtils;
import com.ibm.rqm.integration.service.history.IHistoryProvider;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteria;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Handle;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ISectionEnabledItem;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.model.impl.VariableMapEntryImpl;
import com.ibm.rqm.planning.common.model.impl.VariableValueImpl;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptType;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.history.CommonPlanningHistoryProvider;
import com.ibm.rqm.planning.service.history.PlanningHistoryUtils;
import com.ibm.rqm.planning.service.history.SectionHistoryComparator;
import com.ibm.rqm.planning.service.internal.Messages;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IHelper;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * History provider bound to IVersionedExecutionScript, so each item it compares is a versioned
 * wrapper that points at a manual or remote execution script through TEST_SCRIPT_REFERENCE.
 */
@SuppressWarnings({ "restriction"})
public class ManualScriptHistoryProvider extends CommonPlanningHistoryProvider<IVersionedExecutionScript> {
	
	// Used only by getValueDisplayName, to report failures while turning a script type or state
	// value into a display name.
	private static final Logger log = Logger.getLogger(ManualScriptHistoryProvider.class); 
	
	// all references
	private static final EReference TEST_SCRIPT_REFERENCE = PlanningPackage.eINSTANCE.getVersionedExecutionScript_ExecutionScript();

	// Registers the features the base class compares. Script-level features are paired with
	// TEST_SCRIPT_REFERENCE, so resolveFeatureToOwningItem reads them from the referenced
	// execution script at the matching state. The project area is paired with null, so it is read
	// from the versioned item itself.
	@Override
	protected void activate() {
		// Base registrations run first; the puts below add the script-specific features to the
		// same attributes and references maps.
		super.activate();
		// Attributes that have changed
		attributes.put(PlanningPackage.eINSTANCE.getExecutionScript_Name(), TEST_SCRIPT_REFERENCE);
		attributes.put(PlanningPackage.eINSTANCE.getExecutionScript_Description(), TEST_SCRIPT_REFERENCE);
		attributes.put(PlanningPackage.eINSTANCE.getExecutionScript_ExternalId(), TEST_SCRIPT_REFERENCE);
		attributes.put(PlanningPackage.eINSTANCE.getExecutionScript_Locked(), TEST_SCRIPT_REFERENCE);
		attributes.put(PlanningPackage.eINSTANCE.getExecutionScript_ScriptType(), TEST_SCRIPT_REFERENCE);
		attributes.put(PlanningPackage.eINSTANCE.getExecutionScript_State(), TEST_SCRIPT_REFERENCE);
		attributes.put(PlanningPackage.eINSTANCE.getExecutionScript_IncludeBuiltInVars(), TEST_SCRIPT_REFERENCE);

		// references that have been added or removed
		references.put(PlanningPackage.eINSTANCE.getExecutionScript_Owner(), TEST_SCRIPT_REFERENCE);
		references.put(PlanningPackage.eINSTANCE.getExecutionScript_Collections(), TEST_SCRIPT_REFERENCE);
		references.put(PlanningPackage.eINSTANCE.getExecutionScript_CustomAttributes(), TEST_SCRIPT_REFERENCE);
		references.put(PlanningPackage.eINSTANCE.getExecutionScript_ExecutionVariables(), TEST_SCRIPT_REFERENCE);
		references.put(PlanningPackage.eINSTANCE.getExecutionScript_VariableMap(), TEST_SCRIPT_REFERENCE);	
		references.put(PlanningPackage.eINSTANCE.getExecutionScript_DatapoolRecordSelectionCriteria(), TEST_SCRIPT_REFERENCE);	
		// A null owner makes resolveFeatureToOwningItem return the versioned item unchanged.
		references.put(PlanningPackage.eINSTANCE.getVersionableItem_ProjectArea(), null);
	}
	
	// Both arguments are cast to IManualExecutionScript, so this comparator can only be built for
	// manual scripts; passing a remote script fails with a ClassCastException.
	protected SectionHistoryComparator getSectionHistoryComparator(ISectionEnabledItem predecessor,
			ISectionEnabledItem item) throws TeamRepositoryException {
		return new SectionHistoryComparator((((IManualExecutionScript) predecessor).getManualScriptSections()), 
				((IManualExecutionScript) item).getManualScriptSections());
	}

	// The base class runs first with the original predecessor, which may be null for the first
	// version. Its entries and events stay at the front of the returned ChangeLog, and the
	// script-specific results are appended after them.
	@Override
	public ChangeLog computeChanges(IVersionedExecutionScript predecessor, IVersionedExecutionScript item,
			IVersionedExecutionScript next) throws TeamRepositoryException {
		//base class gets all attributes and custom attribute changes
		ChangeLog dto  = super.computeChanges(predecessor, item, next);

		// With no earlier version, an empty script of the same kind stands in as the predecessor.
		// Its isNewItem is true, so the remote and manual branches read its blank full state
		// instead of fetching a repository state, and every value in item then shows up as added.
		if (predecessor == null) {
			predecessor = createPredecessor(item);
		}

		// The branch is chosen by the item type of the script handle; any type other than the
		// remote script type is handled as a manual script.
		if(isRemote(item.getExecutionScript())) {
			return computeChangesRemote(dto, predecessor, item, next);			
		} else {
			return computeChangesManual(dto, predecessor, item, next);
		}
	}

	// Appends remote-script differences to dto and returns the same object. The old script is the
	// predecessor's own full state when the predecessor is new, and otherwise the repository state
	// of the script at the predecessor's version state id. The new script is always fetched at the
	// item's version state id.
	public ChangeLog computeChangesRemote(ChangeLog dto, IVersionedExecutionScript predecessor, IVersionedExecutionScript item,
			IVersionedExecutionScript next) throws TeamRepositoryException {

		//get the remote script
		IRemoteExecutionScript oldScript = (IRemoteExecutionScript) predecessor.getExecutionScript().getFullState();
		// For a stored predecessor, the handle pairs the script's item id with the versioned
		// item's state id, so the fetched state is the script as it was in that version.
		if (!predecessor.isNewItem()) {
			IAuditableHandle stateHandle = (IAuditableHandle)IRemoteExecutionScript.ITEM_TYPE.createItemHandle(predecessor.getExecutionScript().getItemId(),predecessor.getVersionStateId());
			oldScript = (IRemoteExecutionScript) getService(IRepositoryItemService.class).fetchState(stateHandle,  IRepositoryItemService.COMPLETE);
		}

		IAuditableHandle stateHandle = (IAuditableHandle)IRemoteExecutionScript.ITEM_TYPE.createItemHandle(item.getExecutionScript().getItemId(),item.getVersionStateId());
		IRemoteExecutionScript newScript = (IRemoteExecutionScript) getService(IRepositoryItemService.class).fetchState(stateHandle,  IRepositoryItemService.COMPLETE);

		// Each of the five adapter-related attributes goes through the base attribute comparison;
		// a null result, for example when nothing changed, adds nothing.
		handleRemoteScriptAttribute(PlanningPackage.eINSTANCE.getRemoteExecutionScript_AdapterId(), dto, oldScript, newScript, item);
		handleRemoteScriptAttribute(PlanningPackage.eINSTANCE.getRemoteExecutionScript_FullPath(), dto, oldScript, newScript, item);
		handleRemoteScriptAttribute(PlanningPackage.eINSTANCE.getRemoteExecutionScript_ManagedByAdapter(), dto, oldScript, newScript, item);
		handleRemoteScriptAttribute(PlanningPackage.eINSTANCE.getRemoteExecutionScript_RelativePath(), dto, oldScript, newScript, item);
		handleRemoteScriptAttribute(PlanningPackage.eINSTANCE.getRemoteExecutionScript_SharePrefix(), dto, oldScript, newScript, item);
		List<IPropertyEntry> oldProps = oldScript.getProperties();
		List<IPropertyEntry> newProps = newScript.getProperties();

		// Only properties of the new script are walked, and only the keys known to
		// getMessageForProperty produce entries. For example, old command=a and new command=b give
		// an entry a→b, and a new arguments property with no old match gives an entry null→value.
		// A property that exists only in the old script produces no entry.
		for (IPropertyEntry newProperty : newProps) {
			String message = getMessageForProperty(newProperty.getKey());
			if (message != null) {
				IPropertyEntry oldProperty = getPropertyElseNull(oldProps, newProperty.getKey());
				String oldValue = (oldProperty != null) ? oldProperty.getValue() : null;
				createPropertyEntry(dto, message, oldValue, newProperty.getValue());
			}
		}
		
		// Input parameters and the favorite machine are compared after the properties, so their
		// entries follow the property entries in dto.
		handleRemoteScriptInputParam(dto, newScript, oldScript);
		setFavoriteMachineChangeEntry(dto,oldScript.getFavoriteMachine(), newScript.getFavoriteMachine());
		return dto;
	}
	
	// Maps a property key to its localized history label; null means the property is not tracked
	// in history.
	private String getMessageForProperty(String propertyKey) {
		if ("command".equals(propertyKey)) {
			return Messages.getClientString("History_command");
		}
		if ("arguments".equals(propertyKey)) {
			return Messages.getClientString("History_arguments");
		}
		return null;
	}
	
	// doCreateEntry may return null, and such a result is dropped rather than added.
	private void createPropertyEntry(ChangeLog dto, String message, String oldValue, String newValue) {
		ChangeEntry entry = HistoryUtils.doCreateEntry(message, oldValue, newValue);
		if (entry != null) {
			dto.getChangeEntries().add(entry);
		}
	}

	// Linear search by exact key; with duplicate keys the first match is returned, and null means
	// the key is absent.
	private IPropertyEntry getPropertyElseNull(List<IPropertyEntry> propertyList, String key) {
		for (IPropertyEntry property : propertyList) {
			if (key.equals(property.getKey())) {
				return property;
			}
		}
		return null;
	}
	
	// result starts as a copy of the new parameters. Each old key is looked up among the new keys:
	// a match with a different value yields a change entry, an old key with no match yields a
	// removal entry, and matched keys are dropped from result. Whatever is left in result is then
	// reported as added. For example, old {a=1,b=2} and new {a=3,c=4} give a→ 1→3, b removed, and
	// c added with 4.
	private void handleRemoteScriptInputParam(ChangeLog dto, IRemoteExecutionScript newScript, IRemoteExecutionScript oldScript) {
		Map<String, IVariableValue> oldInputParamMap = oldScript.getInputParameters();
		Map<String, IVariableValue> newInputParamMap = newScript.getInputParameters();
		Map<String, IVariableValue> result = null;
		boolean matchFound = false;
		// When the old map is null or empty, every new parameter counts as added. When the old map
		// has entries but the new one is null or empty, result stays null and nothing is recorded.
		if(oldInputParamMap !=null && oldInputParamMap.size()>0){
			if(newInputParamMap != null && newInputParamMap.size()>0){
				result = new HashMap<String, IVariableValue>(newInputParamMap);
				for(String bentry : oldInputParamMap.keySet()) {
					for(String aentry : newInputParamMap.keySet()) {
						if(bentry.equals(aentry)) {
							// matchFound carries over from the inner loop to the check after it
							// and is reset to false for the next old key.
							matchFound = true;
							//same parameter so check for changes
							if (!oldInputParamMap.get(bentry).getValue().equals(newInputParamMap.get(aentry).getValue())) {
								ChangeEntry entry = HistoryUtils.doCreateEntry(Messages.getClientString("History_InputParameter")+bentry, oldInputParamMap.get(bentry).getValue(), newInputParamMap.get(bentry).getValue());
								if(entry != null) {
									dto.getChangeEntries().add(entry);
								}
							}
							// Removing the matched key from result leaves only the keys new to
							// this version for the addition loop below.
							result.remove(bentry);
							break;
						}
					}
					if(!matchFound) {
						// The removal label is the REMOVED_LITERAL text followed by the input
						// parameter label, and the removed key is passed as the new value, not the
						// old one.
						ChangeEntry entry = HistoryUtils.doCreateEntry(ChangeEventType.REMOVED_LITERAL + " " + Messages.getClientString("History_InputParameter"), null, bentry);
						if (entry != null) {
							dto.getChangeEntries().add(entry);
						}
					}else{
						// Resets the flag so the next old key starts unmatched.
						matchFound = false;
					}
				}
			}
		} else {
			// With no old parameters, the whole new map (possibly null) is treated as additions.
			result = newInputParamMap;
		}

		if (result != null && result.size() > 0) {
			for(String key:result.keySet()) {
				ChangeEntry entry = HistoryUtils.doCreateEntry(Messages.getClientString("History_InputParameter")+key, null, result.get(key).getValue());
				if (entry != null) {
					dto.getChangeEntries().add(entry);
				}
			}
		}
	} 

	private void handleRemoteScriptAttribute(EAttribute attribute, ChangeLog dto, IRemoteExecutionScript oldScript, IRemoteExecutionScript newScript, IVersionedExecutionScript item) {
		ChangeEntry entry = createAttributeChangeEntry((EObject) oldScript, (EObject) newScript,  attribute, oldScript.isNewItem(), item);
		if (entry != null) {
			dto.getChangeEntries().add(entry);
		}
	}

	/**
	 * Loads the step elements of the given script state.
	 * 
	 * @param script the manual script
	 * @param scriptStateId the state of the script to read the steps from
	 * @return script elements, empty if the script has been purged
	 * @throws TeamRepositoryException
	 */
	protected  List<IExecutionElement2> getScriptElements(IManualExecutionScript script, UUID scriptStateId) throws TeamRepositoryException{
		// A step lookup records, for one script state, a helper per step that pairs the step's
		// element handle with that element's state id. Fetching each element at that exact state
		// gives the steps as they were in that version.
		IManualExecutionScriptStepLookupService scriptLookupSvc = getService(IManualExecutionScriptStepLookupService.class);
		IManualExecutionScriptStepLookup scriptLookup = null;
		try{
			// If the lookup no longer exists (a purged script), ItemNotFoundException is caught,
			// scriptLookup stays null, and the method returns an empty list instead of failing.
			scriptLookup = scriptLookupSvc.findScriptStepLookupByScript_StateId(script, scriptStateId);
		}
		catch(ItemNotFoundException e){
			System.out.println("The script with id: " +  script.getId() + " has been purged.");
		}
		List<IExecutionElement2Helper> elem2helpers = (scriptLookup != null) ? scriptLookup.getElement2Helpers():null;
			
		List<IExecutionElement2> elements = new ArrayList<IExecutionElement2>();
		if (elem2helpers != null){
			for (IExecutionElement2Helper element2helper:elem2helpers){
				
				IExecutionElement2Handle elem2handle = element2helper.getElement2();
				UUID elem2StateId = element2helper.getElement2StateIdentifier();
				// The state handle is rebuilt from the string forms of the element's item id and
				// state id; fetchState is given a null profile here.
				IExecutionElement2Handle elem2StateHandle = (IExecutionElement2Handle) getStateHandle(IExecutionElement2.ITEM_TYPE,
						elem2handle.getItemId().getUuidValue(), elem2StateId.getUuidValue());
				IExecutionElement2 element = (IExecutionElement2) getService(IRepositoryItemService.class).fetchState(
						elem2StateHandle, null);
				// Elements keep the helpers' order, which is the order used for the 1-based step
				// numbers in computeChangesManual.
				elements.add(element);
			}
			return elements;
		}
		else return elements;
		
	}

	// Appends manual-script differences to dto: section changes, then added steps, removed steps,
	// and field changes of steps present in both versions. The old and new scripts are fetched as
	// in computeChangesRemote, and each version's steps are loaded through getScriptElements using
	// that version's state id.
	public ChangeLog computeChangesManual(ChangeLog dto, IVersionedExecutionScript predecessor, IVersionedExecutionScript item,
			IVersionedExecutionScript next) throws TeamRepositoryException {

		IManualExecutionScript oldScript = (IManualExecutionScript) predecessor.getExecutionScript().getFullState();
		if (!predecessor.isNewItem()) {
			IAuditableHandle stateHandle = (IAuditableHandle)IManualExecutionScript.ITEM_TYPE.createItemHandle(predecessor.getExecutionScript().getItemId(),predecessor.getVersionStateId());
			oldScript = (IManualExecutionScript) getService(IRepositoryItemService.class).fetchState(stateHandle,  IRepositoryItemService.COMPLETE);
		}

		IAuditableHandle stateHandle = (IAuditableHandle)IManualExecutionScript.ITEM_TYPE.createItemHandle(item.getExecutionScript().getItemId(),item.getVersionStateId());
		IManualExecutionScript newScript = (IManualExecutionScript) getService(IRepositoryItemService.class).fetchState(stateHandle,  IRepositoryItemService.COMPLETE);

		List<IExecutionElement2> oldElements = getScriptElements(oldScript, predecessor.getVersionStateId());

		List<IExecutionElement2> newElements = getScriptElements(newScript, item.getVersionStateId());

		// difference(a, b) yields the elements of a not matched in b. For step lists the override
		// below defers to the base implementation, because the first element is never a variable
		// map entry.
		List<Object> stepsAdded = Arrays.asList(difference(newElements, oldElements));
		List<Object> stepsRemoved = Arrays.asList(difference(oldElements, newElements));

		// Step events and entries are collected here and appended to dto at the end. Section
		// events, however, go straight into dto's event list, so they come before every step
		// event.
		List<ChangeEvent> changeEvents = new ArrayList<ChangeEvent>();
		List<ChangeEntry> changeEntries = new ArrayList<ChangeEntry>();

		boolean isFirstState = (predecessor == null);
			
		calculateSectionHistory(isFirstState, oldScript, newScript, dto.getChangeEvents(), changeEntries);
		
		// handle step additions 
		IRepositoryItemService repoService = getService(IRepositoryItemService.class);
		
		
		// Each added step gets an event carrying its 1-based position in the new list. For
		// example, the first element of newElements is reported as step 1. Its expected result,
		// comment and assisted data entries use null as the old value.
		for (Object step : stepsAdded) {
			int stepIndex = newElements.indexOf(step) + 1;
			IExecutionElement2 element = (IExecutionElement2) step;
			ChangeEvent event = HistoryUtils.createChangeEventUnescaped(ChangeEventType.ADDED_LITERAL, getElementStepEventDetail(stepIndex, element));
			changeEvents.add(event);
			ChangeEntry entry = createChangeEntryForContent(Messages.getClientString("History_ExpResult", stepIndex), null, element.getExpectedResult());
			if(entry !=null){
				changeEntries.add(entry);
			}
			ChangeEntry commentEntry = HistoryUtils.doCreateEntry(Messages.getClientString("History_Comment", stepIndex), null, element.getComment());
			if(commentEntry !=null){
				changeEntries.add(commentEntry);
			}
			ChangeEntry compareEntry = HistoryUtils.doCreateEntry(Messages.getClientString("History_AssistedDataEntry", stepIndex), null, element.getCompare());
			if(compareEntry !=null){
				changeEntries.add(compareEntry);
			}
			// Every attachment of a new step is fetched in full to read its name for an
			// added-attachment event.
			for(IAttachmentHandle attachment: element.getAttachments() ){
				IAttachment attachmentItem = (IAttachment)repoService.fetchItem(attachment, IRepositoryItemService.COMPLETE);
				ChangeEvent attachmentEvent = HistoryUtils.createChangeEvent(ChangeEventType.ADDED_LITERAL, Messages.getClientString("History_Attachment", stepIndex, attachmentItem.getName()) ); 
							changeEvents.add(attachmentEvent);
				
			}
						
		}

		// handle step removal
		for (Object step : stepsRemoved) {
			// Removed steps are numbered by their position in the old list and produce only an
			// event, with no field entries.
			int stepIndex = oldElements.indexOf(step) + 1;
			ChangeEvent event = HistoryUtils.createChangeEvent(ChangeEventType.REMOVED_LITERAL, getElementStepEventDetail(stepIndex, (IExecutionElement2) step));
			changeEvents.add(event);
		}


		// Steps are paired across versions by the string form of their item id, using a nested
		// scan over both lists. Each pair is compared using the step number from the new list, so
		// labels refer to the step's current position.
		for (IExecutionElement2 newElement : newElements) {
			for (IExecutionElement2 oldElement : oldElements) {
				if (oldElement.getItemId().getUuidValue().equals(newElement.getItemId().getUuidValue())) {
					int stepIndex = newElements.indexOf(newElement) + 1;
					int oldStepIndex = oldElements.indexOf(oldElement) + 1;
					// Content entries from createChangeEntryForContent go through
					// applyContentOptions before being kept; the comment and assisted data entries
					// below do not.
					ChangeEntry entry = createChangeEntryForContent(Messages.getClientString("History_StepDesc", stepIndex), oldElement.getContent(), newElement.getContent());
					if (entry != null) {
						applyContentOptions(entry);
						changeEntries.add(entry);
					}
					ChangeEntry entry2 = createChangeEntryForContent(Messages.getClientString("History_ExpResult", stepIndex), oldElement.getExpectedResult(), newElement.getExpectedResult());
					if (entry2 != null) {
						applyContentOptions(entry2);
						changeEntries.add(entry2);
					}
					//handle comment
					ChangeEntry commentEntry = HistoryUtils.doCreateEntry(Messages.getClientString("History_Comment",stepIndex), oldElement.getComment(), newElement.getComment());
					if(commentEntry !=null){
						changeEntries.add(commentEntry);
					}
					//handle compare
					ChangeEntry compareEntry = HistoryUtils.doCreateEntry(Messages.getClientString("History_AssistedDataEntry",stepIndex), oldElement.getCompare(), newElement.getCompare());
					if(compareEntry !=null){
						changeEntries.add(compareEntry);
					}
						
					// The old and new 1-based positions are passed as boxed integers. For example,
					// a step moved from the second to the third place gives an entry 2→3; a null
					// result is skipped.
					ChangeEntry indexEntry = HistoryUtils.doCreateEntry(Messages.getClientString("History_stepMoved"),oldStepIndex, stepIndex);
					if(indexEntry !=null){
						changeEntries.add(indexEntry);
					}
					
					//handle attachments
					List<IAttachmentHandle> oldAttachments = oldElement.getAttachments();
					List<IAttachmentHandle> newAttachments = newElement.getAttachments();
					
					// Attachment handles are diffed with the same base difference, giving handles
					// only in the new step (added) and handles only in the old step (removed).
					List<Object> attachmentsAdded = Arrays.asList(difference(newAttachments, oldAttachments));
					List<Object> attachmentsRemoved = Arrays.asList(difference(oldAttachments, newAttachments));
					
					// attachment additions 
					for (Object added : attachmentsAdded) {
						// Both added and removed attachments are fetched from the repository to
						// read their names for the event text.
						IAttachment attachmentItem = (IAttachment)repoService.fetchItem((IAttachmentHandle)added, IRepositoryItemService.COMPLETE);
						ChangeEvent attachmentEvent = HistoryUtils.createChangeEvent(ChangeEventType.ADDED_LITERAL, Messages.getClientString("History_Attachment", stepIndex, attachmentItem.getName()) ); 
									changeEvents.add(attachmentEvent);
						
					}

					// attachment removal
					for (Object removed : attachmentsRemoved) {
						IAttachment attachmentItem = (IAttachment)repoService.fetchItem((IAttachmentHandle)removed, IRepositoryItemService.COMPLETE);
						ChangeEvent attachmentEvent = HistoryUtils.createChangeEvent(ChangeEventType.REMOVED_LITERAL, Messages.getClientString("History_Attachment", stepIndex, attachmentItem.getName()) ); 
									changeEvents.add(attachmentEvent);
						
					}
					
					
					//step custom attributes
					List<ICustomAttributeHandle> oldAttributeHandles = oldElement.getCustomAttributes();
					List<ICustomAttributeHandle> newAttributeHandles = newElement.getCustomAttributes();
					
					// For each custom attribute on the new step, the definition is fetched and the
					// value read from the new element. A matching id on the old step gives an
					// old→new entry, and no match gives null→new. Values are shown through
					// toString.
					for(ICustomAttributeHandle newAttribHandle: newAttributeHandles){
						ICustomAttribute attribute = (ICustomAttribute)repoService.fetchItem(newAttribHandle, null);
						Object newValue = newElement.getValue(attribute);
						
						boolean found = false;
						for(ICustomAttributeHandle oldAttribHandle: oldAttributeHandles){
							if(oldAttribHandle.sameItemId(newAttribHandle)) {
								Object oldValue = oldElement.getValue(attribute);
								ChangeEntry customAttribEntry = HistoryUtils.doCreateEntry(Messages.getClientString("History_Step_CustomAttribute", stepIndex , attribute.getName()), oldValue.toString(), newValue.toString());
								if(customAttribEntry !=null){
									changeEntries.add(customAttribEntry);
								}
								found = true;
								break;
							}
						}
						//not found here signifies this a new field
						if(!found){
							ChangeEntry customAttribEntry = HistoryUtils.doCreateEntry(Messages.getClientString("History_Step_CustomAttribute", stepIndex , attribute.getName()), null, newValue.toString());
							if(customAttribEntry !=null){
								changeEntries.add(customAttribEntry);
							}
						}
					}
					//comparing old handles to manually handle the missing custom attribute modification entries
					for(ICustomAttributeHandle oldAttribHandle: oldAttributeHandles){
						boolean found = false;
						for(ICustomAttributeHandle newAttribHandle: newAttributeHandles){
							if(oldAttribHandle.sameItemId(newAttribHandle)) {
								found = true;	
								break;
							}
						}
						if(!found)	{	
							ICustomAttribute attribute = (ICustomAttribute)repoService.fetchItem(oldAttribHandle, null);
							Object oldValue = oldElement.getValue(attribute);
							ChangeEntry customAttribEntry = HistoryUtils.doCreateEntry(Messages.getClientString("History_Step_CustomAttribute", stepIndex , attribute.getName()), oldValue.toString(), null);
							if(customAttribEntry !=null){
								changeEntries.add(customAttribEntry);
							}
						}
					}
					
					//step enumerated custom attributes
					List<ICustomAttributeValueHandle> newEnumeratedAttributes = newElement.getEnumeratedCustomAttributeValues();
					Map<String, ICustomAttributeValue> newEnumeratedAttribMap = new HashMap<String, ICustomAttributeValue>();
					for(ICustomAttributeValueHandle newEnumeratedAttribute: newEnumeratedAttributes){
						ICustomAttributeValue value = (ICustomAttributeValue)repoService.fetchItem(newEnumeratedAttribute, null);
						ICustomAttributeHandle handle = value.getCustomAttribute();
						newEnumeratedAttribMap.put(handle.getItemId().getUuidValue(), value);
					}
					
					List<ICustomAttributeValueHandle> oldEnumeratedAttributes = oldElement.getEnumeratedCustomAttributeValues();
					Map<String, ICustomAttributeValue> oldEnumeratedAttribMap = new HashMap<String, ICustomAttributeValue>();
					for(ICustomAttributeValueHandle oldEnumeratedAttribute: oldEnumeratedAttributes){
						ICustomAttributeValue value = (ICustomAttributeValue)repoService.fetchItem(oldEnumeratedAttribute, null);
						ICustomAttributeHandle handle = value.getCustomAttribute();
						oldEnumeratedAttribMap.put(handle.getItemId().getUuidValue(), value);
					}

					
					Set<String> newAttributes = newEnumeratedAttribMap.keySet();
					// Each attribute on the new step gives an entry from the old value's name, or
					// null when it had none, to the new value's name.
					for(String newAttribute: newAttributes) {
						ICustomAttributeValue newValue = newEnumeratedAttribMap.get(newAttribute);
						ICustomAttributeValue oldValue = oldEnumeratedAttribMap.get(newAttribute);
						ICustomAttribute attribute = (ICustomAttribute)repoService.fetchItem(newValue.getCustomAttribute(), null);
						ChangeEntry customAttribEntry = null;
						if (oldValue != null) {
							customAttribEntry = HistoryUtils.doCreateEntry(Messages.getClientString("History_Step_CustomAttribute", stepIndex , attribute.getName()), oldValue.getName(), newValue.getName());
						} else {
							customAttribEntry = HistoryUtils.doCreateEntry(Messages.getClientString("History_Step_CustomAttribute", stepIndex , attribute.getName()), null, newValue.getName());
						}
						if(customAttribEntry !=null){
							changeEntries.add(customAttribEntry);
						}
					}

					Set<String> oldAttributes = oldEnumeratedAttribMap.keySet();
					// Attributes present only on the old step are reported as removed, with the
					// old value's name and a null new value.
					for(String oldAttribute: oldAttributes){
						ICustomAttributeValue newValue = newEnumeratedAttribMap.get(oldAttribute);
						ICustomAttributeValue oldValue = oldEnumeratedAttribMap.get(oldAttribute);
						if (newValue == null) {
							ICustomAttribute attribute = (ICustomAttribute)repoService.fetchItem(oldValue.getCustomAttribute(), null);
							ChangeEntry customAttribEntry = HistoryUtils.doCreateEntry(Messages.getClientString("History_Step_CustomAttribute", stepIndex , attribute.getName()), oldValue.getName(), null);
							if(customAttribEntry !=null){
								changeEntries.add(customAttribEntry);
							}
						}
					}
				}
			}
		}
		// Step entries and events go after the base-class and section results already in dto.
		dto.getChangeEntries().addAll(changeEntries);
		dto.getChangeEvents().addAll(changeEvents);
		return dto;
	}


	// Returns null when either id is null or empty; otherwise parses both strings as UUIDs and
	// builds a handle for that specific state.
	protected IItemHandle getStateHandle(IItemType itemType, String itemId, String stateId) {

		if (itemId == null || itemId.length() == 0 || stateId == null || stateId.length() == 0) {
			return null;
		}
		UUID _itemId = UUID.valueOf(itemId);
		UUID _stateId = UUID.valueOf(stateId);

		return itemType.createItemHandle(_itemId, _stateId);
	}

	// Compares favorite machines by lab resource name, fetching only the name and internal id. A
	// new machine with no old one gives null→name. Two machines with different names give old→new.
	// A cleared machine gives old name→the reset label. When both are null nothing is recorded.
	// Entries are added here without a null check.
	public void setFavoriteMachineChangeEntry(ChangeLog dto, Object oldResolvedRef, Object newResolvedRef) throws TeamRepositoryException {

		if(newResolvedRef != null) {
			ChangeEntry entry = null;
			LabResourceHandle newMachineH = (LabResourceHandle) newResolvedRef;
			IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
			String[] machineProfile = {LmPackage.eINSTANCE.getLabResource_Name().getName(),LmPackage.eINSTANCE.getLabResource_InternalId().getName()};
			String message = Messages.getClientString("History_Favorite_Machine");
			String labResourceName_new = ((LabResource)rSvc.fetchItem(newMachineH, machineProfile)).getName();
				
			if(oldResolvedRef!=null){
				LabResourceHandle oldMachineH = (LabResourceHandle) oldResolvedRef;
				String labResourceName_old = ((LabResource)rSvc.fetchItem(oldMachineH, machineProfile)).getName();
				if (!(labResourceName_old.equals(labResourceName_new))){
					entry = HistoryUtils.doCreateEntry(message, labResourceName_old, labResourceName_new);
					dto.getChangeEntries().add(entry);
				}
			}
			else {
				entry = HistoryUtils.doCreateEntry(message, null, labResourceName_new);
				dto.getChangeEntries().add(entry);
			}
		} 
		//Reset Favorite machine
		else if (oldResolvedRef != null){
			IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
			String[] machineProfile = {LmPackage.eINSTANCE.getLabResource_Name().getName(),LmPackage.eINSTANCE.getLabResource_InternalId().getName()};
			String message = Messages.getClientString("History_Favorite_Machine");
			String message_reset = Messages.getClientString("History_Reset_Favorite_Machine");
			LabResourceHandle oldMachineH = (LabResourceHandle) oldResolvedRef;
			String labResourceName_old = ((LabResource)rSvc.fetchItem(oldMachineH, machineProfile)).getName();
			ChangeEntry entry = HistoryUtils.doCreateEntry(message, labResourceName_old, message_reset);
			dto.getChangeEntries().add(entry);
		}
	}
	
	
	// Returns one entry for a change of the test data record selection criterion, or null. A
	// criterion with no previous one gives null→name=value. A changed variable name or value gives
	// (old name=old value)→(new name=new value); for example, (x=1)→(x=2) when only the value
	// changes. When the new criterion is null the result is null even if an old one existed.
	public ChangeEntry getDatapoolRecordSelectionCriteriaChangeEntry(Object oldResolvedRef, Object newResolvedRef) throws TeamRepositoryException {

		if(newResolvedRef != null) {
			ChangeEntry entry = null;
			IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
			
			IDatapoolRecordSelectionCriteriaHandle drsHandle_new = (IDatapoolRecordSelectionCriteriaHandle) newResolvedRef;
			IDatapoolRecordSelectionCriteria query_new = (IDatapoolRecordSelectionCriteria)rSvc.fetchItem(drsHandle_new, null);
			String variableName_new = PlanningRestUtil.getDatapoolvariableName( rSvc, query_new.getDatapoolVariable());
			String variableValue_new = query_new.getValue();
			String message = Messages.getClientString("History_TestData_Record_Selection_Criteria");
				
			if(oldResolvedRef==null) {
				entry = HistoryUtils.doCreateEntry(message, null, variableName_new+"="+variableValue_new);
				return entry;
			} else {
				IDatapoolRecordSelectionCriteriaHandle drsHandle_old = (IDatapoolRecordSelectionCriteriaHandle) oldResolvedRef;
				IDatapoolRecordSelectionCriteria query_old = (IDatapoolRecordSelectionCriteria)rSvc.fetchItem(drsHandle_old, null);
				String variableName_old = PlanningRestUtil.getDatapoolvariableName( rSvc, query_old.getDatapoolVariable());
				String variableValue_old = query_old.getValue();
				
				
				if (!(variableName_old.equals(variableName_new))){
					entry = HistoryUtils.doCreateEntry(message, "("+variableName_old+"="+variableValue_old+")", "("+variableName_new+"="+variableValue_new+")");
					return entry;
				} else if (!(variableValue_new.equals(variableValue_old))){
					entry = HistoryUtils.doCreateEntry(message, "("+variableName_old+"="+variableValue_old+")", "("+variableName_new+"="+variableValue_new+")");
					return entry;
				}
			}
			
			
		} 
		return null;
	}

	// The keyword marker is empty unless the step has a keyword. The step's content is unescaped
	// before being placed in the localized step description with its number.
	private String getElementStepEventDetail(int index, IExecutionElement2 element) throws TeamRepositoryException {
		String keywordDetail = "";
		IContent ic = element.getContent();
		String elementContent = fromIContent(ic);
		if (element.getKeyword() != null) {
			keywordDetail = Messages.getClientString("History_Keyword");
		}
		return Messages.getClientString("History_StepDetail", index, keywordDetail, TestscriptStepUtils.unEscapeAll(elementContent));

	}

	
	// Returns an entry when old content is null and new is not, or when old content is non-null
	// and differs, which includes new content being null. When both are null or equal the result
	// is null.
	private ChangeEntry createChangeEntryForContent(String name, IContent oc, IContent nc) throws TeamRepositoryException {
		String oldContent = fromIContent(oc);
		String newContent = fromIContent(nc);
		if (oldContent == null && newContent != null || oldContent != null && !oldContent.equals(newContent)) {
			return HistoryUtils.doCreateEntryUnescaped(name, TestscriptStepUtils.unEscapeAll(oldContent), TestscriptStepUtils.unEscapeAll(newContent));
		}
		return null;
	}
	
	// Builds an unsaved, empty versioned script whose script has the same item type (remote or
	// manual) as the context, so the casts in computeChangesRemote and computeChangesManual hold.
	// Only the creation date is set on the script.
	@Override
	protected IVersionedExecutionScript createPredecessor(IVersionedExecutionScript context) {
		IVersionedExecutionScript vts = (IVersionedExecutionScript) IVersionedExecutionScript.ITEM_TYPE.createItem();
		IItemType tsType = ( isRemote(context.getExecutionScript()) ? IRemoteExecutionScript.ITEM_TYPE : IManualExecutionScript.ITEM_TYPE );
		IExecutionScript ts = (IExecutionScript)tsType.createItem();
		setCreationDate(ts);
		vts.setExecutionScript(ts);
		return vts;
	}
	
	// When b's first element is a variable map entry, both lists are treated as EMaps and entries
	// are matched by key alone, so a changed value under the same key is not reported as an
	// addition or removal. For example, a={x:1, y:2} and b={x:5} give [y:2]. Any other case,
	// including an empty or null b, goes to the base implementation.
	@SuppressWarnings("unchecked")
	@Override
	protected Object[] difference(List<?> a, List<?> b) {
		if (b!=null && b.size() > 0){
			Object val = b.get(0);
			if (val instanceof VariableMapEntryImpl){
				List<Object> result = new ArrayList<Object>(a);
				EMap<String, Object> map_b = (EMap<String, Object>) b;

				if (a != null && a.size() > 0){
					EMap<String, Object> map_a = (EMap<String, Object>) a;

					// Remove intersection of b and a from result
					for (Map.Entry<String, Object> bentry : map_b.entrySet()) {
						Map.Entry<String, Object> match = null;
						for (Map.Entry<String, Object> aentry: map_a.entrySet()) {
							if (bentry.getKey().equals(aentry.getKey())) {
								match = aentry;
								break;
							}
						}
						if (match != null) {
							// The matching entry was taken from a, and result is a copy of a, so
							// indexOf finds it there and the entry is removed by position.
							result.remove(result.indexOf(match));
						}
					}
				}					

				return result.toArray(new Object[result.size()]);
			} else {
				return super.difference(a, b);
			}
		} else {
			return super.difference(a, b);
		}
	
	}

	// Describes a newly added helper. A variable map entry becomes an event showing its key and
	// value. A project-level execution variable becomes an event with the variable name and its
	// value, or the unassigned label when no value is set. Any other non-null helper yields an
	// empty list; a null helper goes to the base class.
	@Override
	protected List<Object> helperAdded(IHelper helper) throws TeamRepositoryException {
		if (helper == null) {
			return super.helperAdded(helper);
		}
		List<Object> events = new ArrayList<Object>();
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);

		if (helper instanceof VariableMapEntryImpl) {
			VariableMapEntryImpl v = (VariableMapEntryImpl)helper;
			// Key and value pass through addUCC before being placed in the event text.
			events.add(HistoryUtils.createChangeEvent(ChangeEventType.ADDED_LITERAL, "Execution Variable : (" + HistoryUtils.addUCC((String)v.getKey()) + ", " + HistoryUtils.addUCC(((VariableValueImpl)v.getValue()).getValue()) + " )"));
		} else if (helper instanceof IArtifactExecutionVariable) {
			IExecutionVariableValue value = null;
			IArtifactExecutionVariable aev = (IArtifactExecutionVariable) helper;
			IExecutionVariable variable = (IExecutionVariable) rSvc.fetchItem(aev.getExecutionVariable(), null /* for default profile */);
			if (aev.getExecutionVariableValue() != null) {
				value = (IExecutionVariableValue) rSvc.fetchItem(aev.getExecutionVariableValue(), null /* for default profile */);
			}
			String message = Messages.getClientString("History_ProjectLevelExecutionVariableAdded", new Object[]{variable.getName(), value != null ? value.getName() : Messages.getClientString("Label_Unassigned")});
			events.add(HistoryUtils.createChangeEvent(ChangeEventType.ADDED_LITERAL, message));
		}

		return events;
	}

	// Mirrors helperAdded for removals. For a project-level execution variable only the variable's
	// name appears in the event, and the value is not fetched.
	@Override
	protected List<Object> helperRemoved(IHelper helper) throws TeamRepositoryException {
		if (helper == null) {
			return super.helperRemoved(helper);
		}
		List<Object> events = new ArrayList<Object>();
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);

		if (helper instanceof VariableMapEntryImpl) {
			VariableMapEntryImpl v = (VariableMapEntryImpl)helper;
			events.add(HistoryUtils.createChangeEvent(ChangeEventType.REMOVED_LITERAL, "Execution Variable : (" + HistoryUtils.addUCC((String)v.getKey()) + ", " + HistoryUtils.addUCC(((VariableValueImpl)v.getValue()).getValue()) + " )"));
		} else if (helper instanceof IArtifactExecutionVariable) {
			IArtifactExecutionVariable aev = (IArtifactExecutionVariable) helper;
			IExecutionVariable variable = (IExecutionVariable) rSvc.fetchItem(aev.getExecutionVariable(), null /* for default profile */);
			String message = Messages.getClientString("History_ProjectLevelExecutionVariableRemove", new Object[]{variable.getName()});
			events.add(HistoryUtils.createChangeEvent(ChangeEventType.REMOVED_LITERAL, message));
		}
		return events;
	}

	// Returns true for any old helper of the two handled kinds, without looking at newHelper. The
	// actual comparison, and the decision whether anything changed, is left to helperModified.
	protected boolean isHelperModified(IHelper oldHelper, IHelper newHelper) {
		boolean isModified = false;

		if (oldHelper != null) {
			if (oldHelper instanceof VariableMapEntryImpl ||
					oldHelper instanceof IArtifactExecutionVariable){
				isModified = true;
			} 
		}

		return isModified;
	}

	// Variable map entries: a null value counts as an empty string, and both labels use the old
	// key. Only one kind of change is recorded per pair. If the key is the same and the value
	// differs, for example k: a→b, the value entry is made. If the key differs and the value is
	// the same, the key entry is made. When both or neither changed, nothing is recorded.
	protected List<Object> helperModified(IHelper oldHelper, IHelper newHelper) throws TeamRepositoryException {
		List<Object> entries = new ArrayList<Object>();
		ChangeEntry entry = null;
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);

		if (oldHelper instanceof VariableMapEntryImpl) {
			VariableMapEntryImpl v_old = (VariableMapEntryImpl)oldHelper;
			VariableMapEntryImpl v_new = (VariableMapEntryImpl)newHelper;

			String old_key = v_old.getKey().toString();
			String new_key = v_new.getKey().toString();

			VariableValueImpl old_val = (VariableValueImpl)v_old.getValue();
			VariableValueImpl new_val = (VariableValueImpl)v_new.getValue();

			String old_valStr = (old_val.getValue() == null) ? "" : old_val.getValue();
			String new_valStr = (new_val.getValue() == null) ? "" : new_val.getValue();

			String message_key = Messages.getClientString("History_VariableMap_Key", old_key);
			String message_value = Messages.getClientString("History_VariableMap_Value", old_key); 

			if (old_key.equals(new_key) && !old_valStr.equals(new_valStr)) {
				entry = HistoryUtils.doCreateEntry(message_value, old_valStr, new_valStr);
			} else if (!old_key.equals(new_key) && old_valStr.equals(new_valStr)) {
				entry = HistoryUtils.doCreateEntry(message_key, old_key, new_key);
			}

			if (entry != null) {entries.add(entry);}			
		} else if (oldHelper instanceof IArtifactExecutionVariable && newHelper != null) {
			IExecutionVariableValue newValue = null;
			IArtifactExecutionVariable newAev = (IArtifactExecutionVariable) newHelper;
			IExecutionVariable variable = (IExecutionVariable) rSvc.fetchItem(newAev.getExecutionVariable(), null /* for default profile */);
			if (newAev.getExecutionVariableValue() != null) {
				newValue = (IExecutionVariableValue) rSvc.fetchItem(newAev.getExecutionVariableValue(), null /* for default profile */);
			}
			IExecutionVariableValue oldValue = null;
			IArtifactExecutionVariable oldAev = (IArtifactExecutionVariable) oldHelper;
			if (oldAev.getExecutionVariableValue() != null) {
				oldValue = (IExecutionVariableValue) rSvc.fetchItem(oldAev.getExecutionVariableValue(), null /* for default profile */);
			}
			String msg = Messages.getClientString("History_ProjectVariableValue_Modified", new Object[]{variable.getName()});
			String newName = (newValue != null) ? newValue.getName() : Messages.getClientString("Label_Unassigned");
			String oldName = (oldValue != null) ? oldValue.getName() : Messages.getClientString("Label_Unassigned");
			if (!newName.equals(oldName)) {
				// make sure the variables are the same
				if (newAev.getExecutionVariable().sameItemId(oldAev.getExecutionVariable())) {
					entries.add(HistoryUtils.doCreateEntry(msg, oldName, newName));
				}
			}
		}

		return entries;
	}

	// True only for the remote script item type; callers treat every other type as a manual
	// script.
	private boolean isRemote(IExecutionScriptHandle handle) {
		return ItemUtil.isSameItemType(IRemoteExecutionScript.ITEM_TYPE, handle.getItemType()); 
	}

	// Finds the item a registered feature is read from. A null owner means the versioned item
	// itself. A new item (the empty predecessor) yields its script's full state. Otherwise the
	// referenced handle is readdressed to the versioned item's state id and fetched in full,
	// matching how the compute methods address script states.
	@Override
	protected IItem resolveFeatureToOwningItem(IVersionedExecutionScript item, EStructuralFeature owner)
			throws TeamRepositoryException {


		if (owner == null) {
			// must be the VersionedExecutionScript
			return item;
		}

		if (item.isNewItem()) {
			return item.getExecutionScript().getFullState();
		}


		IAuditableHandle handle = (IAuditableHandle) ((EObject)item).eGet(owner);
		// state of the referenced item that belongs to this version
		handle = (IAuditableHandle) handle.getItemType().createItemHandle(handle.getItemId(), item.getVersionStateId());
		return getService(IRepositoryItemService.class).fetchState(handle,  IRepositoryItemService.COMPLETE);
	}

	// A manual or remote script handle is turned into its current versioned-script state, so
	// history is computed on the versioned item; other handles go to the base class.
	@Override
	public IAuditableHandle initializeItem(IAuditableHandle itemHandle) throws TeamRepositoryException {
		if (ItemUtil.isSameItemType(itemHandle.getItemType(), IManualExecutionScript.ITEM_TYPE) || ItemUtil.isSameItemType(itemHandle.getItemType(), IRemoteExecutionScript.ITEM_TYPE)) {
			return getService(IExecutionScriptService.class).findVersionedTestScriptCurrentState((IManualExecutionScriptHandle)itemHandle, false);
		}
		return super.initializeItem(itemHandle);
	}

	// Same script-handle mapping as the single-argument form. For a versioned script that is a
	// snapshot, options.maxTime is set to the snapshot's modified time, and the current versioned
	// state of its script is returned instead. Otherwise the base class decides.
	public IAuditableHandle initializeItem(IAuditableHandle itemHandle, IHistoryProvider.Options options) throws TeamRepositoryException {
		if (ItemUtil.isSameItemType(itemHandle.getItemType(), IManualExecutionScript.ITEM_TYPE) || ItemUtil.isSameItemType(itemHandle.getItemType(), IRemoteExecutionScript.ITEM_TYPE)) {
			return getService(IExecutionScriptService.class).findVersionedTestScriptCurrentState((IManualExecutionScriptHandle)itemHandle, false);
		}
		
		// Loads the full item when only a handle was passed, so isSnapshot and modified can be
		// read.
		if (!itemHandle.hasFullState()) {
			itemHandle = (IAuditableHandle)getService(IRepositoryItemService.class).fetchItem(itemHandle,  IRepositoryItemService.COMPLETE);
		}
		IVersionedExecutionScript versionable = (IVersionedExecutionScript)itemHandle;
		if (versionable.isSnapshot()) {
			//if this is a snapshot we modify the options to be until the current version of the snapshot
			options.maxTime = versionable.modified().getTime();
			return getService(IExecutionScriptService.class).findVersionedTestScriptCurrentState(
					versionable.getExecutionScript(),
					false);
		}
		return super.initializeItem(itemHandle);
	}
	
	// Goes through initializeItem so either a script handle or a versioned-script handle works,
	// then fetches the referenced script to read its name.
	public String getArtifactName(IAuditableHandle itemHandle) throws TeamRepositoryException {
		IVersionedExecutionScript versionedScript = (IVersionedExecutionScript) this.initializeItem(itemHandle);
		IExecutionScriptHandle scriptHandle = versionedScript.getExecutionScript();
		IExecutionScript script = (IExecutionScript) getService(IRepositoryItemService.class).fetchItem(scriptHandle, IRepositoryItemService.COMPLETE);
		return script.getName();
	}
	
	// Resolves the script the same way as getArtifactName and returns its numeric id as a string.
	public String getArtifactId(IAuditableHandle itemHandle) throws TeamRepositoryException {
		IVersionedExecutionScript versionedScript = (IVersionedExecutionScript) this.initializeItem(itemHandle);
		IExecutionScriptHandle scriptHandle = versionedScript.getExecutionScript();
		IExecutionScript script = (IExecutionScript) getService(IRepositoryItemService.class).fetchItem(scriptHandle, IRepositoryItemService.COMPLETE);
		return String.valueOf(script.getId());
	}

	public Class<?> getMessagesClass() {
		return Messages.class;
	}
	
	// A script type value is shown through the localized key built by prefixing "History_" to the
	// value. When that key has no message, the type is looked up by id or name in the item's
	// process area. A state value is shown with the name from the test script workflow of the
	// owning project area, or as the raw value when no state info exists. Any exception is logged
	// and the raw value returned; other keys, and an empty script type, go to the base class.
	@Override
	protected String getValueDisplayName(String key, String value, IAuditable item) {
		try {
			IProcessAreaHandle processAreaHandle = ((IVersionedExecutionScript)item).getProcessArea();
			if (PlanningPackage.eINSTANCE.getExecutionScript_ScriptType().getName().equals(key) && null != value) {
				if (value.length() > 0) {
					String scripType = Messages.getClientString("History_"+value);
					if (Messages.isMissingResourceValue(scripType)) {
						ExecutionScriptType scriptType = getService(IExecutionScriptService.class).getTypeByIdOrName(processAreaHandle, value);
						return scriptType.getName();
					} else {
						return scripType;
					}
				}
			} else if (null != value &&  PlanningPackage.eINSTANCE.getExecutionScript_State().getName().equals(key)) {
				IProjectAreaHandle projectAreaHandle = ProcessAreaRepository.make(getService(IRepositoryItemService.class)).readProjectAreaProperty(processAreaHandle);
				IWorkflowService iWorkflowService = getService(IWorkflowService.class);
				StateInfo stateInfo = iWorkflowService.getStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTSCRIPT.name(), value);
				if (null == stateInfo) {
					return value;
				} else {
					return stateInfo.getName();
				}
			}
			
		} catch(Exception e) {
			log.error("Problem resolving display value for field ["+key+"]", e);
			return value;
		}
		
		return super.getValueDisplayName(key, value, item);
	}
	
	// A contributor is shown under the owner label. A category is shown with its category type in
	// brackets. A custom attribute gets a reference whose value starts empty and is filled in
	// later from the owning item. A null handle and all other types go to the base class.
	@Override
	public AbstractHistoryProvider.ResolvedReference resolveItemReference(IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			return super.resolveItemReference(itemHandle);
		} else if (ItemUtil.isSameItemType(IContributor.ITEM_TYPE, itemHandle.getItemType())) {
			IContributor item = (IContributor)getService(IRepositoryItemService.class).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			return new ResolvedReference(getDisplayName(PlanningPackage.eINSTANCE.getExecutionScript_Owner()), item.getName());
		} else if (ItemUtil.isSameItemType(ICategory.ITEM_TYPE, itemHandle.getItemType())) {
			ICategory item = (ICategory)getService(IRepositoryItemService.class).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			ICategoryType type = (ICategoryType)getService(IRepositoryItemService.class).fetchItem(item.getCategoryType(), IRepositoryItemService.COMPLETE);
			return new ResolvedReference(getDisplayName(itemHandle)+" ["+type.getName()+"]: ", item.getName());
		} else if (ItemUtil.isSameItemType(ICustomAttribute.ITEM_TYPE, itemHandle.getItemType())) {
			final ICustomAttribute attribute = (ICustomAttribute)getService(IRepositoryItemService.class).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			ResolvedReference ref = new ResolvedReference(getDisplayName(itemHandle)+" ["+attribute.getName()+"]: ", ""){

				// Fills the value from the owner's setting for this attribute; if the owner is not
				// an ICustomAttributeItem, the value stays empty.
				public void enhanceWithRefOwnerInfo(IItem refOwner) {
					if (refOwner instanceof ICustomAttributeItem) {
						value = PlanningHistoryUtils.getAttributeStringValue((ICustomAttributeItem) refOwner, attribute);
					}
				}
			};
			return ref;
		}
		return super.resolveItemReference(itemHandle);
	}
	
	// Returning true opts this provider into reference item comparison, whose results come from
	// referenceItemModified.
	protected boolean supportsReferenceItemComparison() {
		return true;
	}
	
	// Custom attribute differences between the two reference owners are computed by
	// PlanningHistoryUtils with the repository item service.
	protected List<Object> referenceItemModified(IItem oldRefOwner, Object oldRefItem, IItem newRefOwner, Object newRefItem) throws TeamRepositoryException {
		return PlanningHistoryUtils.computeCustomAttributeChanges(getService(IRepositoryItemService.class), oldRefOwner, oldRefItem, newRefOwner, newRefItem);
	}

}
