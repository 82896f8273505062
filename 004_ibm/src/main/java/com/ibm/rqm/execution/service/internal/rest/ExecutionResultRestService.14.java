package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.model.KeywordStepType;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeValueRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {
    /**
     * This is a static, mutable flag, so its value applies to every instance and request in the
     * process.
     */
    public static boolean IS_ACTUALSTEPRESULT_MUST = false;

    /**
     * Create or update an execution element from the JSON input.
     * 
     * @param rSvc
     * @param asJSON
     * @return the element created or updated
     * @throws TeamRepositoryException 
     */
    private IExecutionElementResult fromJSONObject(final IRepositoryItemService rSvc, final JSONObject asJSON, boolean saveElement, IExecutionResult executionResult) throws TeamRepositoryException {
        // Find the project area needed to process the custom attributes
        IProcessAreaHandle processAreaHandle = (IProcessAreaHandle)executionResult.getProcessArea();
        IProjectAreaHandle projectArea = ((IProcessArea)rSvc.fetchItem(processAreaHandle, null)).getProjectArea();
            
        String result = (String)asJSON.get("result");
        String startTime = null;
        if (asJSON.get("startTime") != null) {
            startTime = asJSON.get("startTime").toString();
        }
        String endTime = null;
        if (asJSON.get("endTime") != null) {
            endTime = asJSON.get("endTime").toString();
        }
        String actualResult = (String)asJSON.get("actualResult");
        String expectedResult = (String)asJSON.get("expectedResult");
        String description = (String)asJSON.get("description");
        String comment = (String)asJSON.get("comment");
        
        String compare = (String)asJSON.get("compare");
        String stepType = (String)asJSON.get("stepType");
        
        JSONArray customAttributesArray = (JSONArray)asJSON.get("customAttributes");
        String customAttributes = null;
        // Custom attributes are passed on as their JSON text. They are applied only when the
        // result has a versioned script whose script is manual, and are silently dropped
        // otherwise.
        if (customAttributesArray != null) customAttributes = customAttributesArray.toString();
        
        String keyworsStepType = null;
        if(asJSON.get("keywordStepType") != null){
        	keyworsStepType =  asJSON.get("keywordStepType").toString();
        }
        
        // A result is required unless the JSON marks the step as a keyword step. This check uses
        // the incoming "stepType", not the stored one.
        if ((result == null || result.length() == 0) && 
        		!(IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(stepType))) {
        	throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[] {"result"}));
        }
        if (startTime == null || startTime.length() == 0) {
            startTime = "0";
        }            
        if (endTime == null || endTime.length() == 0) {
            endTime = "0";
        }            
        
        String elementId = (String)asJSON.get("elementID");
        IExecutionElementResult element = null;
        IExecutionElementResultHandle existingElementH = null;
        
        // An elementID that is not a valid UUID is ignored, and a new element is created below.
        // Errors from fetching a well-formed id are not caught and propagate.
        if (elementId != null) {
            try {
                existingElementH = (IExecutionElementResultHandle)IExecutionElementResult.ITEM_TYPE.createItemHandle(UUID.valueOf(elementId), null);
                element = (IExecutionElementResult) rSvc.fetchItem(existingElementH, null).getWorkingCopy();
            } catch (IllegalArgumentException e) {
                 //Ignore this means the element id is wrong
            }
        }

        if (element == null) {
            element = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
        }
        
        // An unrecognised or missing result id resolves to null, and the element keeps whatever
        // result it already had.
        IExecutionResultStateService.DefaultExecutionState resolvedType = IExecutionResultStateService.DefaultExecutionState.getStateById(result);
        if(resolvedType != null) element.setResult(resolvedType.getId());
        // Missing or empty times default to "0". Any other non-numeric text fails here with a
        // NumberFormatException rather than a TeamRepositoryException.
        element.setStartTime(new Long(startTime));
        
        element.setEndTime(new Long(endTime));
        
        if (expectedResult != null) {
        	if (RestUtils.isParameterSet(expectedResult)) {
        		element.setExpectedResultCD(createContentDeferred(expectedResult, "application/xhtml+xml"));
        	} else {
        		element.setExpectedResultCD(null);
        	}
        }
        
        // This reads the step type already stored on the element, before the JSON "stepType" is
        // applied further down, so a new element counts as a keyword step here only if its stored
        // step type is already the keyword type.
        boolean isKeywordStep = IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(element.getStepType());
        
        if (actualResult != null) {
        	
			// With the global flag on, an actual result that is present but blank is rejected,
			// except for keyword steps and results containing a remote script.
			if(IS_ACTUALSTEPRESULT_MUST == true && !isResultContainRemoteScript(executionResult) && !RestUtils.isParameterSet(actualResult) && !isKeywordStep) {
				throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[] { "" }));
			}
        	
        	if (RestUtils.isParameterSet(actualResult)) {
				// The text is unescaped first and then Unicode-unescaped, in that order, before it
				// is stored.
				String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(actualResult));
        		element.setActualResultCD(createContentDeferred(unescapedActualResult, "application/xhtml+xml"));
        	} else {
        		element.setActualResultCD(null);
        	}
        } else if (IS_ACTUALSTEPRESULT_MUST == true && !isResultContainRemoteScript(executionResult) && element.isNewItem() && !isKeywordStep) {
			// With the flag on, a new non-keyword element must bring an actual result. Existing
			// elements may omit it and keep their stored value.
			throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[] { "" }));
		}     
               
        if (description != null) {
            element.setDescriptionCD(createContentDeferred(description, "application/xhtml+xml"));
        }

        if (comment != null) {
            element.setComment2(comment);
        }
        if (compare != null) {
            element.setCompare(compare);
        }
        if (stepType != null) {
            element.setStepType(stepType);
        }
        
        
        
        if(keyworsStepType != null){
        	element.setKeywordType(KeywordStepType.get(keyworsStepType));
        }
        
        
        
        
        if (customAttributes != null) {
            IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle)executionResult.getVScript();
            if (vScriptHandle != null) {
                IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptHandle, new String[] {IVersionedExecutionScript.EXECUTION_SCRIPT_PROPERTY});
                IExecutionScript script = (IExecutionScript)rSvc.fetchItem(vScript.getExecutionScript(), null);
                if (script instanceof IManualExecutionScript) {
                    IManualExecutionScriptService manualScriptSvc  = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
                    // These required attributes come from the manual script and are handed to the
                    // custom attribute processing below.
                    List<ICustomAttribute> requiredAttributes = PlanningRestUtil.getRequiredCustomAttributeForManualStep((IManualExecutionScript) script, rSvc, manualScriptSvc);
                            
                    PlanningRestUtil.processExtendedCustomAttributes(element, customAttributes, rSvc, (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class),
                            (IContentService) getService(IContentService.class), (IMappingContentService) getService(IMappingContentService.class),
                            (ICustomAttributeRestService) getService(ICustomAttributeRestService.class), projectArea, requiredAttributes);
                }
            }
        }
        
        // Attachment handles are appended to the element's existing lists, so ids already present
        // can appear twice.
        extractAttachmentsfromJsonArray((JSONArray)asJSON.get("stepAttachments"),element.getStepAttachments());
        extractAttachmentsfromJsonArray((JSONArray)asJSON.get("attachments"),element.getAttachments());
        if (saveElement) {
            // This first save happens before the link target is built from the element's handle at
            // 207, so moved links point at the saved item.
            element = (IExecutionElementResult) ((IExecutionElementResult) TransactionUtils.saveItem(rSvc, element)).getWorkingCopy();
            // An archived result reports its elements as deleted rather than modified to the TRS
            // event service.
            if (executionResult.isArchived()) {
                ((ITrsEventService)getService(ITrsEventService.class)).createItemDeletedEvent(element, executionResult.getProcessArea());
            } else {
                ((ITrsEventService)getService(ITrsEventService.class)).createItemModifiedEvent(element, executionResult.getProcessArea());
            }
        }

        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
        IReferenceFactory factory = linkServiceLibrary.referenceFactory();
        IItemReference target = factory.createReferenceToItem(element.getItemHandle());
        String internalId = (String)asJSON.get("internalId");

        IExecutionElementResultHandle previousElementH = null;
        if (internalId != null) {
            // internalId names the previous element whose defect and test item links may be moved
            // here. If it is absent, the handle stays null and is still passed to findLinks.
            previousElementH = (IExecutionElementResultHandle)IExecutionElementResult.ITEM_TYPE.createItemHandle(UUID.valueOf(internalId), null);
        }
        JSONArray properties = (JSONArray) asJSON.get("properties");
        // The stored properties are replaced only when a non-empty array is sent. A missing or
        // empty array leaves the existing properties unchanged.
        if (properties != null && properties.size() > 0) {
            List<IPropertyEntry> propertyMap = element.getProperties();
            // Any invalid entry later in the array throws after this clear, so a partially rebuilt
            // list is never saved by this call.
            propertyMap.clear();
            for (int i=0; i < properties.size(); i++) {
                String name = (String)((JSONObject)properties.get(i)).get("propertyName");
                String value = (String)((JSONObject)properties.get(i)).get("propertyValue");
                String pType = (String)((JSONObject)properties.get(i)).get("propertyType");
                if (name == null || name.length() == 0) {
                    throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[] {"propertyName"}));
                }
                if (value == null || value.length() == 0) {
                    throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[] {"propertyValue"}));
                }
                // Defect and test item view properties are never stored as property entries. They
                // only move the matching link from the previous element to this one.
                if (pType != null && (pType.equals("rtcdefectView") || pType.equals("rtctestitemView"))) {
                    // Move the defect or test item link whose source URI matches the property value
                    // from the previous element to this element.
                    Collection<ILink> prevLinks;
                    if (pType.equals("rtcdefectView")) {
                        prevLinks = getExecutionResultService().findLinks(previousElementH, LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
                    } else {
                        prevLinks = getExecutionResultService().findLinks(previousElementH, LinkEndpoints.LINK_TYPE_TESTITEM_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
                    }
                    for (ILink link : prevLinks) {
                        IReference sourceReference = link.getSourceRef();
                        IURIReference workItemUri = null;
                        if (sourceReference != null && sourceReference.isURIReference()) {
                            workItemUri = (IURIReference)sourceReference;
                            // The link matches when its source URI string equals the property
                            // value exactly.
                            if (workItemUri != null && value != null && workItemUri.getURI().toString().equals(value)) {
                                // Re-create the link and destroy the old link
                                ILink newLink = null;
                                if (pType.equals("rtcdefectView")) {
                                    newLink = linkServiceLibrary.createLink("com.ibm.rqm.execution.linktype.defect.relatedToExecutionElementResult", sourceReference, target);
                                } else {
                                    newLink = linkServiceLibrary.createLink("com.ibm.rqm.execution.linktype.testitem.relatedToExecutionElementResult", sourceReference, target);
                                }
                                // The new link is saved before the old one is deleted.
                                linkService.saveAuditableLinkInTxn(newLink);
                                linkServiceLibrary.deleteLink(link);
                                break; // Only the first matching link is moved.
                            }
                        }
                    }
                } else {
                    IPropertyEntry propertyEntry = (IPropertyEntry)IPropertyEntry.HELPER_TYPE.createHelper();
                    propertyEntry.setKey(name);
                    propertyEntry.setValue(value);
                    propertyEntry.setPropertyType(pType);
                    propertyMap.add(propertyEntry);
                }
            }
        }
        // Save again so that the properties set above are persisted.
        if (saveElement) {
            // This second save persists the property and link changes made after the first save.
            // It repeats the same TRS event choice.
            element = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, element);
            if (executionResult.isArchived()) {
                ((ITrsEventService)getService(ITrsEventService.class)).createItemDeletedEvent(element, executionResult.getProcessArea());
            } else {
                ((ITrsEventService)getService(ITrsEventService.class)).createItemModifiedEvent(element, executionResult.getProcessArea());
            }
        }
        return element;
    }
    
    /**
     * Null entries, blank ids and ids that are not valid UUIDs are skipped. Any non-string entry
     * fails on the cast.
     */
    private void extractAttachmentsfromJsonArray(JSONArray jsonStepAttachments, List<IAttachmentHandle> attachmentList) {
        if (jsonStepAttachments != null) {
            for (Object jsonObject: jsonStepAttachments) {
                if (jsonObject == null) 
                    continue;
                String attachItemId = (String)jsonObject;
                if (!RestUtils.isParameterSet(attachItemId))
                    continue;
                try {
                    IAttachmentHandle attachH = (IAttachmentHandle)IAttachment.ITEM_TYPE.createItemHandle(UUID.valueOf(attachItemId), null);
                    attachmentList.add(attachH);
                } catch (IllegalArgumentException e) {
                    // The attachment item id is not a valid UUID; log it and skip it.
                    log.warn(Messages.getClientString("ExecutionResultRestService.29", new Object[] {attachItemId}), e);
                }
            }
        }
    }

    /**
     * Create or update all the execution elements represented in the JSON.
     * 
     * @param rSvc
     * @param jsonString
     *            the string representation of the JSON to create/update
     */
    private IExecutionElementResult[] fromJSONString(final IRepositoryItemService rSvc, final String jsonString, boolean saveElements, IExecutionResult executionResult) throws TeamRepositoryException {
        JSONArray jsArray = JSONUtil.toJSONArray(jsonString);
        List<IExecutionElementResult> elements = new ArrayList<IExecutionElementResult>();
        // Elements are processed in array order, and the returned array keeps that order. An
        // exception on one element stops the elements after it.
        for (ListIterator<JSONObject> jsIt = jsArray.listIterator(); jsIt.hasNext();) {
            elements.add(fromJSONObject(rSvc, jsIt.next(), saveElements, executionResult));
        }
        return elements.toArray(new IExecutionElementResult[elements.size()]);
    }
    
    /**
     * Create a property entry object from the JSON input.
     * 
     * @param asJSON
     * @return the object created
     * @throws TeamRepositoryException 
     */
    private IPropertyEntry fromJSONPropObject(final JSONObject asJSON) throws TeamRepositoryException {
        // Try both propertyName and key for the key/name
        String name = asJSON.get("propertyName") != null? asJSON.get("propertyName").toString() : null;
        // When "propertyName" is absent, "key" is read instead, and a missing "key" fails on
        // toString.
        if (name == null) {
            name = asJSON.get("key").toString();
        }
        // Try both propertyValue and value for the value
        String value = asJSON.get("propertyValue") != null? asJSON.get("propertyValue").toString() : null;
        // When "propertyValue" is absent, "value" is read instead in the same way.
        if (value == null) {
            value = asJSON.get("value").toString();
        }
        // Read the property type
        String type = asJSON.get("propertyType") != null? asJSON.get("propertyType").toString() : null;                
        if (type == null) {
            type = asJSON.get("propertyType") != null? asJSON.get("propertyType").toString() : null;                
        }
        // An empty name or value is rejected. The type may stay null.
        if (name == null || name.length() == 0) {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[] {"propertyName"}));
        }
            
        if (value == null || value.length() == 0) {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[] {"propertyValue"}));
        }
        IPropertyEntry propertyEntry = (IPropertyEntry)IPropertyEntry.HELPER_TYPE.createHelper();
        propertyEntry.setKey(name);
        propertyEntry.setValue(value);
        propertyEntry.setPropertyType(type);
        return propertyEntry;
    }

    /**
     * Create the property entries represented in the JSON.
     * 
     * @param jsonString
     *            the string representation of the JSON array of properties
     */
    private List<IPropertyEntry> fromJSONStringToProperties(final String jsonString) throws TeamRepositoryException {
        // Each array element must be a JSON object. The result keeps the array's order.
        JSONArray jsArray = JSONUtil.toJSONArray(jsonString);
            List<IPropertyEntry> props = new ArrayList<IPropertyEntry>();            
            for (ListIterator<JSONObject> jsIt = jsArray.listIterator(); jsIt.hasNext();) {
                IPropertyEntry prop = fromJSONPropObject(jsIt.next());
                props.add(prop);
            }
        return props;
    }
    
}
