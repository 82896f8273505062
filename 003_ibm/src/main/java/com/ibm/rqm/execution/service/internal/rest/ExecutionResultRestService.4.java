package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionElementResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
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

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {

    /**
     * this method fetches all the custom attributes of a stepResult and concatenates all the Id and values together in an attribute string
     * 
     * @param stepResult
     *            stepResult for which we will fetch the custom attributes
     * @return string containing the Id and values of the custom attributes concatenated
     * @throws TeamRepositoryException
     */
    String getCustomAttributeForStepAsString(IExecutionElementResult stepResult, IRepositoryItemService rSvc)
            throws TeamRepositoryException {
        HashMap<String, String> attributeMap = new HashMap<String, String>();

        // get all the non enumeration type attributes
        List<ICustomAttributeHandle> attrs = stepResult.getCustomAttributes();
        for (ICustomAttributeHandle attr : attrs) {
            ICustomAttribute attribute = (ICustomAttribute) rSvc.fetchItem(attr, null);
            Object value = stepResult.getValue(attribute);

            // ignore any null values
            if (value != null) {
                // The map is keyed by the attribute's UUID, so each attribute gives at most one
                // entry. An enumerated value for the same attribute, added below, replaces this
                // one.
                attributeMap.put(attr.getItemId().getUuidValue(), value.toString());
            }
        }

        // get all the enumeration type attributes
        List<ICustomAttributeValueHandle> values = stepResult.getEnumeratedCustomAttributeValues();
        for (ICustomAttributeValueHandle valueH : values) {
            ICustomAttributeValue value = (ICustomAttributeValue) rSvc.fetchItem(valueH, null);
            // The map is keyed by the UUID of the owning custom attribute, and the value is stored
            // by its name.
            attributeMap.put(value.getCustomAttribute().getItemId().getUuidValue(), value.getName());
        }

        // all the Ids sorted so we have order
        Set<String> keySet = attributeMap.keySet();
        ArrayList<String> list = new ArrayList<String>();
        for (String key : keySet) {
            list.add(key);
        }
        // sort the keys so that we have a sorted key string
        Collections.sort(list);

        // concatenate the ids and values as a part of the custom attributes string
        StringBuffer attribute = new StringBuffer();
        // Keys and values are joined with no separator, giving "id1val1id2val2". A value that
        // RestUtils.isParameterSet rejects contributes only its key.
        for (String key : list) {
            attribute.append(key);
            if (RestUtils.isParameterSet(attributeMap.get(key))) {
                attribute.append(attributeMap.get(key));
            }
        }
        // If there are no attributes with values, the result is the empty string.
        return attribute.toString();
    }

    boolean isStringContentChanged(String oldString, String newString) {
        if (oldString == null && newString != null)
            return true;
        if (oldString != null && newString == null)
            return true;
        // When both values are null there is no change and false is returned.
        if (oldString != null && newString != null) {
            String oldSubString = null;
            String newSubString = null;
            // Compares only the text between the first '>' and the last '<', so two values that
            // differ only in their outer markup count as unchanged. With "<p>x</p>" and
            // "<div>x</div>" the inner parts are ">x" and ">x", giving false.
            int oldStartIndex = oldString.indexOf(">");
            int oldEndIndex = oldString.lastIndexOf("<");
            if (oldStartIndex != -1 && oldEndIndex != -1)
                oldSubString = oldString.substring(oldStartIndex, oldEndIndex);
            int newStartIndex = newString.indexOf(">");
            int newEndIndex = newString.lastIndexOf("<");
            if (newStartIndex != -1 && newEndIndex != -1)
                newSubString = newString.substring(newStartIndex, newEndIndex);
            if (oldSubString != null && newSubString != null && oldSubString.equals(newSubString))
                return false;
            // If either value lacks a '>' or a '<', or the inner parts differ, the whole strings
            // are compared exactly instead.
            return !oldString.equals(newString);
        } else
            return false;
    }

    private boolean inPropertyList(String defectUri, List<IPropertyEntry> properties) {
        for (int i = 0; i < properties.size(); i++) {
            String value = properties.get(i).getValue();
            String pType = properties.get(i).getPropertyType();
            if (pType != null) {
                // Only entries of property type "rtcdefectView" count, and the URI must match
                // exactly. Entries with a null type or null value are skipped.
                if (pType.equals("rtcdefectView")) {
                    if (value != null && (defectUri.equals(value))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void updateDefectProperties(IExecutionElementResult element, List<IPropertyEntry> properties)
            throws TeamRepositoryException {

        final ILinkService linkService = (ILinkService) this.getService(ILinkService.class);
        final ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService
                .getServiceLibrary(ILinkServiceLibrary.class);

        // Delete defect links of this step result that are no longer in the property list
        Collection<ILink> links = null;
        IExecutionElementResultHandle elementH = (IExecutionElementResultHandle) element.getItemHandle();
        // Looks up the defect links whose target is this step result, so the defect sits at the
        // source end of each link.
        links = getExecutionResultService().findLinks(elementH,
                LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(),
                ITestArtifactCommon.EndpointType.TARGET);

        for (ILink link : links) {
            IReference sourceReference = link.getSourceRef();
            IURIReference defectUri = null;
            // Only links whose source is a URI reference can be matched against the property list.
            // Any other link is kept.
            if (sourceReference != null && sourceReference.isURIReference()) {
                defectUri = (IURIReference) sourceReference;
                if (defectUri != null) {
                    // Deletes links whose defect URI is absent from the properties. The method
                    // never adds links, so an empty property list removes every URI-sourced defect
                    // link.
                    if (!inPropertyList(defectUri.getURI().toString(), properties)) {
                        linkServiceLibrary.deleteLink(link);
                    }
                }
            }
        }
    }

    /**
     * @param itemSvc
     *            Repository item service.
     * @param executionResult
     *            Execution result modified.
     * @throws TeamRepositoryException
     *             Exception in Jazz repository.
     */
    private static void manageTestedByUpdates(IRepositoryItemService itemSvc, IExecutionResult executionResult)
            throws TeamRepositoryException {
        // The tested-by list is cleared and rebuilt from every step result, so entries from
        // removed or changed steps do not remain.
        executionResult.getTestedBy().clear();
        for (IExecutionElementResultHandle elementResultHandle : executionResult.getStepResults()) {
            IExecutionElementResult elementResult = (IExecutionElementResult) itemSvc
                    .fetchItem(elementResultHandle, null);
            executionResult.updateTestedBy(elementResult);
        }
    }

    private void postUpdate(IExecutionResultRestService.ParamsPostReturn returnParams) throws TeamRepositoryException {
        IExecutionResult executionResult = returnParams.er;
        IRepositoryItemService itemSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);

        // We need to update the request
        IProcessArea processArea = (IProcessArea) itemSvc.fetchItem(executionResult.getProcessArea(),
                new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });
        IProjectAreaHandle projectArea = processArea.getProjectArea();

        // Each of the three follow-up actions is controlled by its own flag in returnParams and
        // runs independently of the others.
        if (returnParams.isUpdateRequest) {
            helperUpdateRequest(projectArea, executionResult,
                    "com.ibm.rqm.executionframework.common.requeststate.complete"); //$NON-NLS-1$

        }
        if (returnParams.isSetCurrentEWI) {
            ITestcaseExecutionRecordHandle terH = (ITestcaseExecutionRecordHandle) executionResult.getExecutionRecord();
            ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) itemSvc.fetchItem(terH, null);
            // Makes this result the current result of its execution record.
            ExecutionRestServiceUtil.setEWICurrentResult(itemSvc, ter, executionResult);
        }

        if (returnParams.isNotifyPointOrStateUpdated) {
            notifyPointOrStateUpdated(projectArea, executionResult);
        }
    }

    /**
     * Create a string array from the given JSON
     * 
     * @param jsonString
     *            - JSON array as String
     * @return the corresponding String array
     * @throws TeamRepositoryException
     */
    private String[] toStringArrayFromJsonString(String jsonString) throws TeamRepositoryException {
        String[] rtn = null;
        // A null input gives a null array, not an empty one. Every element in the JSON array must
        // be a string, or the cast throws a ClassCastException.
        if (jsonString != null) {
            JSONArray values = JSONUtil.toJSONArray(jsonString);
            List<String> valuesList = new ArrayList<String>();
            for (Object element : values) {
                String entry = (String) element;
                valuesList.add(entry);
            }
            rtn = valuesList.toArray(new String[valuesList.size()]);
            return rtn;
        } else {
            return rtn;
        }
    }

    @Override
    public ExecutionResultDTO postExecutionResultDTO(final IExecutionResultRestService.ParamsPostExecResult params)
            throws TeamRepositoryException {
        IExecutionResult result = postExecutionResult(params);
        // A null from postExecutionResult is passed through as a null DTO.
        if (result != null) {
            // Sets resolveDefects on the caller's params object before it is converted, so any
            // later use of params sees the flag as true.
            params.resolveDefects = true;
            if (!params.minimalDTO)
                return executionResultToDTO(result, params);
            else
                return executionResultToMinimalDTO(result);
        }
        return null;
    }

    @Override
    public ExecutionElementResultDTO postApplyStep(final IExecutionResultRestService.ParamsPostStepExecution params)
            throws TeamRepositoryException {
        ITransactionService transactionSvc = (ITransactionService) this.getService(ITransactionService.class);
        int exceptionCount = 0;

        // Every pass either returns the DTO or throws, so the loop ends after at most ten
        // attempts.
        while (true) {
            try {
                // Each attempt runs doApplyStep in a fresh transaction, so a retry reads the
                // current data instead of the stale copy.
                return (ExecutionElementResultDTO) transactionSvc.runInTransaction(false,
                        new ITransactionRunnable<ExecutionElementResultDTO>() {
                    @Override
                    public ExecutionElementResultDTO run() throws TeamRepositoryException {
                        return ExecutionResultRestService.this.doApplyStep(params);
                    }

                });
            } catch (StaleDataException e) {
                // A StaleDataException means a concurrent commit changed the data, so the whole
                // transaction is run again. The tenth consecutive failure is rethrown to the
                // caller rather than retried.
                if (++exceptionCount < 10) {
                    // try again
                } else
                    throw e;
            }
        }
    }
}
