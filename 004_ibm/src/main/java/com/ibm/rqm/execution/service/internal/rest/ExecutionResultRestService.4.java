package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionElementResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IRichTextCustomAttributeValue;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ExecutionResultRestService
    extends TestArtifactCountRestCommon
    implements IExecutionResultRestService
{

    private static final String PROPERTY_TYPE_RTC_DEFECT_VIEW = "rtcdefectView";

    private static final String PROPERTY_TYPE_RTC_TESTITEM_VIEW = "rtctestitemView";

    /**
     * Builds one string from all custom attributes of a step result: plain, enumerated and
     * rich-text values keyed by the attribute UUID. When the same attribute appears in more than
     * one list, the later loop overwrites the earlier entry.
     */
    @SuppressWarnings("unchecked")
    String getCustomAttributeForStepAsString(IExecutionElementResult stepResult, IRepositoryItemService rSvc)
        throws TeamRepositoryException {
        HashMap<String, String> attributeMap = new HashMap<String, String>();
        List<ICustomAttributeHandle> attrs = stepResult.getCustomAttributes();
        for (ICustomAttributeHandle attr : attrs) {
            ICustomAttribute attribute = (ICustomAttribute) rSvc.fetchItem(attr, null);
            Object value = getCustomAttributeValue(stepResult, attribute);
            if (value != null) {
                attributeMap.put(attr.getItemId().getUuidValue(), value.toString());
            }
        }
        List<ICustomAttributeValueHandle> enumValues = stepResult.getEnumeratedCustomAttributeValues();
        for (ICustomAttributeValueHandle valueH : enumValues) {
            ICustomAttributeValue value = (ICustomAttributeValue) rSvc.fetchItem(valueH, null);
            attributeMap.put(value.getCustomAttribute().getItemId().getUuidValue(), value.getName());
        }
        List<IRichTextCustomAttributeValue> rt = stepResult.getRichTextCustomAttributeValues();
        for (IRichTextCustomAttributeValue value : rt) {
            attributeMap.put(value.getCustomAttribute().getItemId().getUuidValue(), fromIContent(value.getValue()));
        }

        // Keys are sorted so the same set of attribute values always gives the same string,
        // whatever the HashMap's iteration order. The result is a plain concatenation of key then
        // value with no separator, so it is only fit for comparing two snapshots, not for parsing
        // back.
        Set<String> keySet = attributeMap.keySet();
        ArrayList<String> list = new ArrayList<String>();
        for (String key : keySet) {
            list.add(key);
        }
        Collections.sort(list);
        StringBuffer attribute = new StringBuffer();
        for (String key : list) {
            attribute.append(key);
            // A key whose value is not set still contributes its UUID, so an attribute that is
            // present but empty differs from an attribute that is absent.
            if (RestUtils.isParameterSet(attributeMap.get(key))) {
                attribute.append(attributeMap.get(key));
            }
        }
        return attribute.toString();
    }

    /**
     * Reports a change when exactly one side is null, and no change when both are null. XHTML on
     * either side is reduced to plain text before comparing, so markup-only edits count as
     * unchanged. For example, "<p>a</p>" against "a" gives false when the first is recognized as
     * XHTML.
     */
    boolean isStringContentChanged(String oldString, String newString) {
        if (oldString == null && newString != null) {
            return true;
        } else if (oldString != null && newString == null) {
            return true;
        } else if (oldString != null && newString != null) {
            if (CommonUtils.isXHTMLString(oldString)) {
                oldString = XMLString.createFromXMLText(oldString).getPlainText();
            }
            if (CommonUtils.isXHTMLString(newString)) {
                newString = XMLString.createFromXMLText(newString).getPlainText();
            }
            return !oldString.equals(newString);
        } else {
            return false;
        }
    }

    /**
     * Returns true only if some entry of the defect-view or test-item-view type has a value
     * exactly equal to the URI. Entries of other types are ignored even when their value matches.
     */
    private boolean inPropertyList(String workItemUri, List<IPropertyEntry> properties) {
        for (int i = 0; i < properties.size(); i++) {
            String value = properties.get(i).getValue();
            String pType = properties.get(i).getPropertyType();
            if (pType != null
                && (pType.equals(PROPERTY_TYPE_RTC_DEFECT_VIEW) || pType.equals(PROPERTY_TYPE_RTC_TESTITEM_VIEW))) {
                if (value != null && workItemUri.equals(value)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Deletes defect and test-item links on this step result whose source work item URI no longer
     * appears in the submitted properties. Links with a missing source, or a source that is not a
     * URI reference, are left in place. New links are not created here.
     */
    private void updateWorkItemProperties(IExecutionElementResult element, List<IPropertyEntry> properties)
        throws TeamRepositoryException {
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService
            .getServiceLibrary(ILinkServiceLibrary.class);
        IExecutionElementResultHandle elementH = (IExecutionElementResultHandle) element.getItemHandle();
        Collection<ILink> links = getExecutionResultService().findLinks(elementH,
            LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(),
            ITestArtifactCommon.EndpointType.TARGET);
        // Relies on the collection returned by findLinks being modifiable, since both link types
        // are merged into it.
        links.addAll(getExecutionResultService().findLinks(elementH,
            LinkEndpoints.LINK_TYPE_TESTITEM_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(),
            ITestArtifactCommon.EndpointType.TARGET));
        for (ILink link : links) {
            IReference sourceReference = link.getSourceRef();
            IURIReference workItemUri = null;
            if (sourceReference != null && sourceReference.isURIReference()) {
                workItemUri = (IURIReference) sourceReference;
                if (workItemUri != null && !inPropertyList(workItemUri.getURI().toString(), properties)) {
                    linkServiceLibrary.deleteLink(link);
                }
            }
        }
    }

    /**
     * Rebuilds testedBy from scratch out of the current step results. Clearing first drops entries
     * from steps that have been removed or changed. This costs one item fetch per step.
     */
    private static void manageTestedByUpdates(IRepositoryItemService itemSvc, IExecutionResult executionResult)
        throws TeamRepositoryException {
        executionResult.getTestedBy().clear();

        // Fetch each step result to repopulate the result's testedBy
        for (IExecutionElementResultHandle elementResultHandle : executionResult.getStepResults()) {

            IExecutionElementResult elementResult = (IExecutionElementResult) itemSvc.fetchItem(elementResultHandle,
                null);
            executionResult.updateTestedBy(elementResult);
        }
    }

    /**
     * Follow-up work after a result is posted, each part gated by its flag. The process area is
     * fetched with its project area property so getProjectArea can be read.
     */
    private void postUpdate(ParamsPostReturn returnParams) throws TeamRepositoryException {
        IExecutionResult executionResult = returnParams.er;
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProcessArea processArea = (IProcessArea) itemSvc.fetchItem(executionResult.getProcessArea(),
            new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
        IProjectAreaHandle projectArea = processArea.getProjectArea();

        if (returnParams.isNotifyPointOrStateUpdated) {
            notifyPointOrStateUpdated(projectArea, executionResult);
        }

        // Makes this result the current one on its execution record.
        if (returnParams.isSetCurrentEWI) {
            ITestcaseExecutionRecordHandle terH = (ITestcaseExecutionRecordHandle) executionResult.getExecutionRecord();
            ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) itemSvc.fetchItem(terH, null);
            IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
            ITrsEventService trsEventService = (ITrsEventService) getService(ITrsEventService.class);
            ITestcaseExecutionRecordService executionRecordService = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);

            ExecutionRestServiceUtil.setEWICurrentResult(itemSvc, ter, executionResult, projectArea, optSvc,
                trsEventService, executionRecordService);
        }

        if (returnParams.isUpdateRequest) {
            helperUpdateRequest(projectArea,
                executionResult,
                "com.ibm.rqm.executionframework.common.requeststate.complete",
                returnParams.variableJson);
        }
    }

    /**
     * Returns null for null input. Otherwise every array element must be a String, or a
     * ClassCastException is thrown.
     */
    private String[] toStringArrayFromJsonString(String jsonString) throws TeamRepositoryException {
        String[] rtn = null;

        if (jsonString != null) {
            JSONArray values = JSONUtil.toJSONArray(jsonString);

            List<String> valuesList = new ArrayList<String>();
            for (Object obj : values) {
                String object = (String) obj;
                valuesList.add(object);
            }
            rtn = valuesList.toArray(new String[valuesList.size()]);
            return rtn;
        }

        return rtn;

    }

    @Override
    public ExecutionResultDTO postExecutionResultDTO(final ParamsPostExecResult params) throws TeamRepositoryException {
        IExecutionResult result = postExecutionResult(params);
        if (result != null) {
            // Setting resolveDefects before conversion makes the full DTO include defect data. The
            // minimal DTO path ignores it.
            params.resolveDefects = true;
            if (!params.minimalDTO) {
                return executionResultToDTO(result, params);
            }
            return executionResultToMinimalDTO(result);
        }
        // A null result from the post yields a null DTO rather than an error.
        return null;
    }

    @Override
    public ExecutionElementResultDTO postApplyStep(final ParamsPostStepExecution params) throws TeamRepositoryException {
        ITransactionService transactionSvc = (ITransactionService) getService(ITransactionService.class);
        int exceptionCount = 0;
        // Retries the whole step application when the transaction fails on stale data, which a
        // concurrent save of the same item can cause. Each attempt runs doApplyStep in a fresh
        // transaction. After the tenth StaleDataException the last one is rethrown. Any other
        // exception leaves the loop at once on the first attempt.
        do {
            try {
                return transactionSvc.runInTransaction(false, new ITransactionRunnable<ExecutionElementResultDTO>() {
                    @Override
                    public ExecutionElementResultDTO run() throws TeamRepositoryException {
                        return doApplyStep(params);
                    }
                });
            } catch (StaleDataException sde) {
                ++exceptionCount;
                if (exceptionCount >= 10) {
                    throw sde;
                }
            }
        } while (true);
    }

}
