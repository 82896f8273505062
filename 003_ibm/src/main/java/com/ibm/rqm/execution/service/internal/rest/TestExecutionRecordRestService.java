/*
 * REST endpoint that takes a project area and a list of configuration UUIDs. It returns, as a JSON
 * array string, the UUIDs that at least one non-archived execution record in that project area
 * refers to. Each UUID is checked separately through the execution record service.
 */
package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.common.MultiUUIDParam;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.execution.common.service.ITestExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestExecutionRecordRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;

public class TestExecutionRecordRestService extends TestArtifactCountRestCommon implements ITestExecutionRecordRestService {

   @Override
    public String getReferencedConfigurations(MultiUUIDParam params) throws TeamRepositoryException {
        
        // A missing project area is rejected with a localized error that names the parameter,
        // before any lookup is done.
        if (!RestUtils.isParameterSet(params.projectArea)){
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5",
                    new String[]{"projectArea"})); //$NON-NLS-1$
        }
        IProjectAreaHandle projectArea = (IProjectAreaHandle)getItemHandle(IProjectArea.ITEM_TYPE, params.projectArea, null);
        
        ITestExecutionRecordService execService = getService(ITestExecutionRecordService.class);
        JSONArray refConfigs = new JSONArray();
        // Each UUID costs one query. The output keeps input order and repeats a UUID given twice,
        // and an empty list yields an empty JSON array.
        for (UUID id : params.uuid){
            AssetConfigurationHandle configHandle = (AssetConfigurationHandle)ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(id, null);
            // Passing false leaves archived execution records out of the check, so a configuration
            // used only by archived records is not reported.
            if (execService.isConfigAssociatedWithExecRecord(configHandle, false, projectArea)){
                refConfigs.add(id.getUuidValue());
            }
        }
        
        return refConfigs.toString();
    }
  
    
}
