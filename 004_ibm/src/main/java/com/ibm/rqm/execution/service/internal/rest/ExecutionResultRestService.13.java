package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rqm.common.IExecutionVariable;
import com.ibm.rqm.common.IExecutionVariableHandle;
import com.ibm.rqm.common.IExecutionVariableValue;
import com.ibm.rqm.common.IExecutionVariableValueHandle;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.save.TransactionParameterWrapper;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.model.KeywordStepType;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ManualStepFromStepResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ManualStepsFromStepResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Handle;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.IRichTextCustomAttributeValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.internal.registry.ExecutionElementTypeRegistry;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.CustomAttributeValueDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionElementDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.team.foundation.common.internal.text.HTML2TextReader;
import com.ibm.team.foundation.common.text.PlainTextHandler;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {

	/**
	 * Retrieves manual steps from an execution result.
	 * 
	 * 
	 * @param params
	 *            - The Transaction Parameter Wraper containing
	 *            <ul>
	 * <li><b>itemId</b> - The Identifier of the execution result</li>
	 * </ul>
	 * @return a data transfer object containing the details of the manual execution script steps
	 * @throws TeamRepositoryException
	 *             an error occurred while retrieving the manual steps
	 */
	public ManualStepsFromStepResultDTO getManualStepsFromResult(TransactionParameterWrapper params)
			throws TeamRepositoryException {

		if (!RestUtils.isParameterSet(params.itemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[] { "itemIds" })); //$NON-NLS-1$
		}
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IContentService contentSvc = (IContentService) getService(IContentService.class);
		IMappingContentService mapContentSvc = (IMappingContentService) getService(IMappingContentService.class);

		// Load the result
		IExecutionResultHandle handle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(
				UUID.valueOf(params.itemId), null);
		// Result, versioned script and script are fetched in that order. Each fetch needs the
		// handle read from the item fetched before it.
		IExecutionResult er = (IExecutionResult) rSvc.fetchItem(handle, null);

		// Obtain the script from the result
		IVersionedExecutionScriptHandle vScriptHandle = er.getVScript();
		IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptHandle, null);
		IExecutionScript script = (IExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), null);
		ManualStepsFromStepResultDTO dto = RestFactory.eINSTANCE.createManualStepsFromStepResultDTO();
		// Any non-manual script returns an empty DTO.
		if (!(script instanceof IManualExecutionScript)) {
			// Steps can only be processed for manual scripts
			return dto;
		}

		IManualExecutionScriptStepLookupService mslSvc = (IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class);

		IManualExecutionScriptRestService msrSvc = (IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class);

		IManualExecutionScript manual = (IManualExecutionScript) script;

		IManualExecutionScriptStepLookup lookup = mslSvc.findScriptStepLookupByScript_StateId(manual,
				manual.getStateId());

		List<IExecutionElement2Helper> elem2helpers = lookup.getElement2Helpers();

		// A lookup with no element helpers yields an empty result DTO.
		if (elem2helpers == null || elem2helpers.size() <= 0) {
			return dto;
		}

		// Get the script DTOs in order to modify the DTOs for the results

		ExecutionElementDTO[] elementsDto = msrSvc.element2sToDTOs(elem2helpers, vScript,
				manual.getExecutionVariables(), lookup.getManualExecutionScript(), lookup.getScriptStateIdentifier(),
				vScript.isArchived());

		// Put the script DTOs in a map
		Map<String, ExecutionElementDTO> scriptStepMap = new HashMap<String, ExecutionElementDTO>();
		// Script step DTOs are keyed by item id, so result steps can be matched to their script
		// step below. Duplicate ids keep the last DTO.
		for (ExecutionElementDTO elementDto : elementsDto) {
			scriptStepMap.put(elementDto.getItemId(), elementDto);
		}

		// Retrieve the steps results
		List<IExecutionElementResultHandle> elementResults = er.getStepResults();

		// Iterate on all steps handles
		for (IExecutionElementResultHandle elementResultHandle : elementResults) {
			IExecutionElementResult executionElementResult = (IExecutionElementResult) rSvc.fetchItem(
					elementResultHandle, null);
			ManualStepFromStepResultDTO stepDto = RestFactory.eINSTANCE.createManualStepFromStepResultDTO();

			String typeId = executionElementResult.getStepType();

			KeywordStepType keywordType = executionElementResult.getKeywordType();

			// Keyword steps of type 3 are not reported. Types 1 and 2 are added to the list right
			// here, before the fields below are set on the same DTO object.
			if (keywordType != null) {
				// Skip keyword steps of type 3
				if ((keywordType.getValue() == 3)) {
					continue;
				}

				// Keyword steps of type 1 and 2 take their content from the keyword,
				// wrapped in an XHTML div
				if (keywordType.getValue() == 1 || keywordType.getValue() == 2) {
					// One unresolved keyword discards every step gathered so far and returns an
					// empty DTO.
					if (executionElementResult.getKeyword() == null) {
						// The keyword cannot be matched, avoid sending any steps
						return RestFactory.eINSTANCE.createManualStepsFromStepResultDTO();
					}
					msrSvc.setKeyworkInDTO(vScript, stepDto, executionElementResult.getKeyword());
					stepDto.setContent("<div xmlns=\"http://www.w3.org/1999/xhtml\">" + stepDto.getContent() + "</div>");
					dto.getElements().add(stepDto);
				}
			}

			stepDto.setModified((executionElementResult.modified().getTime()));
			stepDto.setItemIdInResult(executionElementResult.getItemId().getUuidValue());
			SimpleExtensionType type = ExecutionElementTypeRegistry.getInstance().getTypeById(typeId);
			stepDto.setElementType(type);
			IExecutionElement2 element = null;

			IExecutionElement2Handle scriptStep = executionElementResult.getScriptStep();
			ExecutionElementDTO manualStepDto = null;
			if (scriptStep != null) {
				manualStepDto = scriptStepMap.get(scriptStep.getItemId().getUuidValue());
			}
			// A result step counts as present in the script only when its script step's id appears
			// in the map built above.
			if (manualStepDto != null) {
				stepDto.setItemId(scriptStep.getItemId().getUuidValue());

				// Keyword steps of type 1 and 2 were already added above
				if (keywordType != null && (keywordType.getValue() == 1 || keywordType.getValue() == 2)) {
					// Type 1 and 2 keyword steps were already added to the list. Continuing here
					// keeps the same DTO from being added a second time at the end of the loop.
					continue;
				}

				// The script step may no longer exist in the repository. The script modification
				// time is set only when it does.
				if (rSvc.itemExists(scriptStep)) {
					element = (IExecutionElement2) rSvc.fetchItem(scriptStep, null);
					stepDto.setModifiedTimeInScript(element.modified().getTime());
				}
				boolean copyFromScript = false;
				// Variable-type steps take their content, expected result, keyword references and
				// custom attributes from the script step DTO rather than from the stored result.
				if(typeId.equalsIgnoreCase(IManualExecutionScript.VARIABLE_ELEMENT_TYPE)) {
					copyFromScript = true;
				}
				if(copyFromScript) {
					stepDto.setContent(manualStepDto.getContent());
					stepDto.setElementType(manualStepDto.getElementType());
					stepDto.setExpectedResult(manualStepDto.getExpectedResult());
					stepDto.setKeywordDefaultScriptRefSnapshotItemId(manualStepDto.getKeywordDefaultScriptRefSnapshotItemId());
					stepDto.setKeywordItemId(manualStepDto.getKeywordItemId());
					stepDto.setKeywordScriptRefSnapshotItemId(manualStepDto.getKeywordScriptRefSnapshotItemId());
					stepDto.setKeywordStateId(manualStepDto.getKeywordStateId());
					stepDto.setSummary(manualStepDto.getSummary());
					stepDto.getCustomAttributes().addAll(manualStepDto.getCustomAttributes());

				}else {
					String description = CommonUtils.fromContentDeferred(contentSvc, mapContentSvc,
						executionElementResult.getDescriptionCD());
					String escpaedDescription = CommonUtils.unescape(description);
					// Only descriptions with execution-variable value spans go through the
					// rewrite. The summary is then taken from the rewritten text.
					if(escpaedDescription.contains("type=\"ExecVariableValue\"")){
						String desc = processExecutionVariablesInScript(escpaedDescription, stepDto, rSvc);
						stepDto.setContent(desc);
						stepDto.setSummary(removeHtmlFronString(desc));
					}else {
						stepDto.setContent(description);
						stepDto.setSummary(removeHtmlFronString(escpaedDescription));
					}
					
					String expectedResult = CommonUtils.fromContentDeferred(contentSvc, mapContentSvc,
						executionElementResult.getExpectedResultCD());
					String escpaedExpectedResult = CommonUtils.unEscapeUnicode(expectedResult);
					
					// The expected result is set only when stored content exists.
					if (expectedResult != null) {
						if(escpaedExpectedResult.contains("type=\"ExecVariableValue\"")) {
							String exptResult = processExecutionVariablesInScript(escpaedExpectedResult, stepDto, rSvc);
							stepDto.setExpectedResult(exptResult);
						}else {
							stepDto.setExpectedResult(expectedResult);
						}
					}
					updateCustomATtributeInStepDto(executionElementResult, stepDto, rSvc);	
				}
			} else {
				String description = CommonUtils.fromContentDeferred(contentSvc, mapContentSvc,
					executionElementResult.getDescriptionCD());
				String escpaedDescription = CommonUtils.unescape(description);
				if(escpaedDescription.contains("type=\"ExecVariableValue\"")){
					String desc = processExecutionVariablesInScript(escpaedDescription, stepDto, rSvc);
					stepDto.setContent(desc);
					// In this branch the summary is built from the unescaped original text, not
					// from the rewritten button markup.
					stepDto.setSummary(removeHtmlFronString(escpaedDescription));
				}else {
					stepDto.setContent(description);
					stepDto.setSummary(removeHtmlFronString(escpaedDescription));
				}
				
				String expectedResult = CommonUtils.fromContentDeferred(contentSvc, mapContentSvc,
					executionElementResult.getExpectedResultCD());
				String escpaedExpectedResult = CommonUtils.unEscapeUnicode(expectedResult);
				if (expectedResult != null) {
					if(escpaedExpectedResult.contains("type=\"ExecVariableValue\"")) {
						String exptResult = processExecutionVariablesInScript(escpaedExpectedResult, stepDto, rSvc);
						stepDto.setExpectedResult(exptResult);
					}else {
						stepDto.setExpectedResult(expectedResult);
					}
				}

				updateCustomATtributeInStepDto(executionElementResult, stepDto, rSvc);
				// A step that still references a script step not found in the map has been removed
				// from the script since the result was recorded.
				if (executionElementResult.getScriptStep() != null) {
					stepDto.setIsDeletedFromScript(true);
				}
			}

			dto.getElements().add(stepDto);
		}

		return dto;
	}

	/**
	 * Copies the three kinds of custom attributes into the step DTO: plain attributes, enumerated
	 * values (by name) and rich-text values. Each kind may be null and is then skipped.
	 */
	private void updateCustomATtributeInStepDto(IExecutionElementResult executionElementResult,
			ExecutionElementDTO stepDto, IRepositoryItemService rSvc) throws TeamRepositoryException {
		List<ICustomAttributeHandle> customAttributes = executionElementResult.getCustomAttributes();
		if (customAttributes != null) {
			for (ICustomAttributeHandle attr : customAttributes) {
				ICustomAttribute attribute = (ICustomAttribute) rSvc.fetchItem(attr, null);
				CustomAttributeValueDTO custdto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
						.createCustomAttributeValueDTO();
				custdto.setItemId(attr.getItemId().getUuidValue());
				Object value = getCustomAttributeValue(executionElementResult, attribute);
				
				// A null value still adds a DTO, carrying only the attribute id.
				if (value != null) {
					if (value instanceof Timestamp)
					{
						// Dates are sent as milliseconds
						custdto.setValue(String.valueOf(((Timestamp) value).getTime()));
					} else {
						custdto.setValue(value.toString());
					}
				}

				stepDto.getCustomAttributes().add(custdto);
			}
		}

		List<ICustomAttributeValueHandle> values = executionElementResult.getEnumeratedCustomAttributeValues();
		if (values != null) {
			for (ICustomAttributeValueHandle valueH : values) {
				ICustomAttributeValue value = (ICustomAttributeValue) rSvc.fetchItem(valueH, null);
				CustomAttributeValueDTO custdto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
						.createCustomAttributeValueDTO();
				custdto.setItemId(value.getCustomAttribute().getItemId().getUuidValue());
				custdto.setValue(value.getName());
				stepDto.getCustomAttributes().add(custdto);
			}
		}

		List<IRichTextCustomAttributeValue> rtValues = executionElementResult.getRichTextCustomAttributeValues();
		if (rtValues != null) {
			for (IRichTextCustomAttributeValue value : rtValues) {
				CustomAttributeValueDTO custdto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
						.createCustomAttributeValueDTO();
				custdto.setItemId(value.getCustomAttribute().getItemId().getUuidValue());
				custdto.setValue(fromIContent(value.getValue()));
				stepDto.getCustomAttributes().add(custdto);
			}
		}
	}
	/**
	 * Rewrites each execution-variable span in the text into a disabled HTML button labelled with
	 * the id or the resolved name. The surrounding text is kept in order.
	 */
	private String processExecutionVariablesInScript(String escpaedDescription, ManualStepFromStepResultDTO stepDto, IRepositoryItemService rSvc)
			throws TeamRepositoryException {
		// Precondition: callers pass text that contains a "<span". If none is found, indexOf gives
		// -1 and substring(0, -1) throws.
		int startIndex = escpaedDescription.indexOf("<span");
		StringBuilder newDesc = new StringBuilder(escpaedDescription.substring(0, startIndex));
		String nextDesc = escpaedDescription.substring(startIndex+5);
		// The loop keeps going while a further "<span" is found at index 2 or later. A span at
		// index 0 or 1 in the remaining text ends the loop without converting it.
		while(startIndex > 1) {
			newDesc = newDesc.append("<button class=\"executionVariable \" disabled=\"true\"");
			int varIndex = nextDesc.indexOf("name=\"ExecVariable\"");
			String id = null;
			if(varIndex == -1 ) {
				varIndex = nextDesc.indexOf("name=\"ExecVariableValue\"");
				// Here varIndex is the position of name="ExecVariableValue". The output keeps the
				// span's attributes up to and including that name on the new button.
				newDesc = newDesc.append(nextDesc.substring(0, varIndex+"name=\"ExecVariableValue\"".length()));
				id = nextDesc.substring(nextDesc.indexOf("id=\"")+4, nextDesc.indexOf("\" name=\"ExecVariableValue\""));
				// The text is cut forward by the length of the quote-prefixed name, which is one
				// character longer than the name just copied. So one extra character after the
				// name is skipped.
				nextDesc = nextDesc.substring(varIndex + "\" name=\"ExecVariableValue\"".length());
			}else {
				newDesc = newDesc.append(nextDesc.substring(0, varIndex+"name=\"ExecVariable\"".length()));
				// The id is the text between the first id=" and the quote that comes just before
				// the name attribute. This assumes id comes before name within the span.
				id = nextDesc.substring(nextDesc.indexOf("id=\"")+4, nextDesc.indexOf("\" name=\"ExecVariable\""));
				nextDesc = nextDesc.substring(varIndex + "name=\"ExecVariable\"".length());
			}
			
			// Ids without the project-variable markers are printed as they stand. Marked ids are
			// resolved to the repository name of the variable or value, and the button gets a
			// different background colour.
			if(id.indexOf("StartProjectExecutionVariable_") == -1) {
				newDesc = newDesc.append(" style=\"border:solid thin #D8D8D8;background:#EEFFFF;font-size:10pt;font-family:monospace;margin:0 0.5em;\" type=\"button\">");
				newDesc = newDesc.append(id);
			}else {
				newDesc = newDesc.append(" style=\"border:solid thin #D8D8D8;background:#DFD5EA;font-size:10pt;font-family:monospace;margin:0 0.5em;\" type=\"button\">");
				String variableItemId = 
						id.substring("StartProjectExecutionVariable_".length(), id.indexOf("_EndProjectExecutionVariable"));
				int index = id.indexOf("StartProjectExecutionVariableValue_");
				// When a value marker is also present, the value's name is shown instead of the
				// variable's name.
				if(index > -1) {
					String variableValueItemId = 
							id.substring(index+"StartProjectExecutionVariableValue_".length(), id.indexOf("_EndProjectExecutionVariableValue"));
					IExecutionVariableValueHandle valueH = (IExecutionVariableValueHandle) IExecutionVariableValue.ITEM_TYPE.createItemHandle(
							UUID.valueOf(variableValueItemId), null);
					IExecutionVariableValue value = (IExecutionVariableValue) rSvc.fetchItem(valueH, null);
					newDesc = newDesc.append(value.getName());
				}
				else{
					IExecutionVariableHandle variableHandle = (IExecutionVariableHandle) IExecutionVariable.ITEM_TYPE.
							createItemHandle(UUID.valueOf(variableItemId), null);
					IExecutionVariable variable = (IExecutionVariable) rSvc.fetchItem(variableHandle, null);
					newDesc = newDesc.append(variable.getName());
				}
			}
			newDesc = newDesc.append("</button>");
			int endTagIndex = nextDesc.indexOf("</span>");
			// Everything up to and including the first "</span>" after the name is dropped,
			// because the button replaces the whole span.
			nextDesc = nextDesc.substring(endTagIndex+"</span>".length());
			startIndex = nextDesc.indexOf("<span");
			if(startIndex > -1) {
				newDesc = newDesc.append(nextDesc.substring(0, startIndex));
				nextDesc = nextDesc.substring(startIndex+5);
			}else {
				// If no further span remains, the rest of the text is appended once. startIndex is
				// then -1, so the loop ends.
				newDesc = newDesc.append(nextDesc.substring(0, nextDesc.length()));
			}
		}
		return newDesc.toString();
	}
	/**
	 * Turns HTML into a plain-text summary of at most 50 characters. For example, a 60-character
	 * text whose last space within the first 50 is at index 44 becomes its first 44 characters.
	 */
	private String removeHtmlFronString(String escapedStrContent) throws TeamRepositoryException {
		PlainTextHandler textHandler = new PlainTextHandler();
		HTML2TextReader.parse(XMLString.createFromXMLText(escapedStrContent), textHandler);

		String plainText = textHandler.getText().trim();

		// Empty text becomes a non-breaking space, long text is cut at the last space within 50 characters
		if (plainText.length() == 0) {
			// An empty summary becomes a non-breaking space entity rather than an empty string.
			plainText = "&nbsp;"; //$NON-NLS-1$
		} else if (plainText.length() > 50) {
			plainText = plainText.substring(0, 50);
			int indexOfLastSpace = plainText.lastIndexOf(" "); //$NON-NLS-1$
			// With no space in the first 50 characters, the text is simply cut at 50.
			if (indexOfLastSpace > -1) {
				plainText = plainText.substring(0, indexOfLastSpace);
			}
		}
		return plainText;
	}
}
