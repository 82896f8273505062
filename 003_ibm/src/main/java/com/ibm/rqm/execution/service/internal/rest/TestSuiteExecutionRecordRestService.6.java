package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordDTO;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.List;

public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon implements
		ITestSuiteExecutionRecordRestService, ExecutionConstants {

	/**
	 * Carries the options for toSummaryDTO; traceabilityViewType decides whether defects are
	 * resolved for the current results.
	 */
	private class SummaryDTOParams {
        public boolean includeTestCaseCounts;
		boolean traceabilityViewType = false;
		public boolean isPLEEnabledInProject = false;
		public String gcConfigValue;
		public String processArea;
		public boolean isPrintCmd = false;
		public boolean resolveCategories = true;
		public boolean resolveCustomAttributes = true;
        public boolean resolveRollupResult;
	}

    /**
     * Null records are skipped, so the returned array holds one DTO per non-null input record, in
     * input order.
     */
    public TestSuiteExecutionRecordDTO[] toDTO(ITestSuiteExecutionRecord[] tsers, ITestSuiteExecutionRecordRestService.ParametersTSERToDTO params)
            throws TeamRepositoryException {
        List<TestSuiteExecutionRecordDTO> testExecutionSuiteDTOs = new ArrayList<TestSuiteExecutionRecordDTO>();
        for (ITestSuiteExecutionRecord vTSER : tsers) {
            if (vTSER != null) {
                    testExecutionSuiteDTOs.add(testSuiteExecutionRecordToDTO(vTSER, params));
            }
        }
        return testExecutionSuiteDTOs.toArray(new TestSuiteExecutionRecordDTO[testExecutionSuiteDTOs.size()]);
    }

    /**
     * Null entries in tsers are skipped, so the result can be shorter than the input; an empty
     * input gives an empty array.
     */
    private TestSuiteExecutionRecordSummaryDTO[] toSummaryDTO(ITestSuiteExecutionRecord[] tsers, SummaryDTOParams summaryDTOParams) throws TeamRepositoryException {
    		List<TestSuiteExecutionRecordSummaryDTO> testExecutionSuiteSumaryDTOs = new ArrayList<TestSuiteExecutionRecordSummaryDTO>();
        for (ITestSuiteExecutionRecord tser : tsers) {
            if (tser != null) {
                testExecutionSuiteSumaryDTOs.add(testSuiteExecutionRecordToSummaryDTO(tser, summaryDTOParams));
            }
        }
        // Current results are attached only when PLE is enabled, a configuration is given and the
        // affectsTestResult link is not stored locally; otherwise summaries are returned without
        // them.
        if(summaryDTOParams.isPLEEnabledInProject && summaryDTOParams.gcConfigValue != null && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"))
        {
        		List<IExecutionResultGroup> resultGroupList = new ArrayList<IExecutionResultGroup>();
        		for (ITestSuiteExecutionRecord tser : tsers) {
                if (tser != null) {
                		IExecutionResultGroupHandle resultGroupHandle = tser.getCurrentResult(getItemService());
            			if(resultGroupHandle != null)
            			{
            				// The fetched group is added without a null check, so each entry lines
            				// up one-to-one with a record that returned a handle.
            				IExecutionResultGroup resultGroup = (IExecutionResultGroup) getItemService().fetchItem(resultGroupHandle, null);
            				resultGroupList.add(resultGroup);
            			}
                }
            }
        		IExecutionResultGroup[] resultGroups = resultGroupList.toArray(new IExecutionResultGroup[resultGroupList.size()]);
        		
        		IExecutionResultGroupRestService.ToDTOParams params = new IExecutionResultGroupRestService.ToDTOParams();
	    			params.resolveDefects = summaryDTOParams.traceabilityViewType;
	    			// params is freshly constructed, so this limit applies only if ToDTOParams
	    			// itself defaults isWebUI to true.
	    			if(params.isWebUI)
			    		{
			    			params.resolveDefectsLimit = 20;
			    		}
        		params.includeTestCaseCounts = summaryDTOParams.includeTestCaseCounts;
        		params.isPLEMultiStreamEnabledInProject = summaryDTOParams.isPLEEnabledInProject;
        		params.gcConfigValue = summaryDTOParams.gcConfigValue;
        		params.processArea = summaryDTOParams.processArea;
        		
        		ExecutionResultGroupSummaryDTO[] currentResults = ((IExecutionResultGroupRestService)getService(IExecutionResultGroupRestService.class)).
		            	toSummaryDTO(resultGroups,params);
        		
        		// One summary DTO exists per non-null record; current results exist only for records that have one
        		int dtoIndex = 0;
			int summaryIndex = 0;
        		for (ITestSuiteExecutionRecord tser : tsers) 
        		{
	            	if (tser != null) 
	            	{
	            		// The handle is fetched again here rather than cached, so it must give the
	            		// same null or non-null answer as in the fetch loop or the two index
	            		// sequences drift apart.
	            		IExecutionResultGroupHandle resultGroupHandle = tser.getCurrentResult(getItemService());
	            		// Advance the DTO index for every non-null record, matching the first
	            		// loop, which added exactly one summary DTO per non-null record in array
	            		// order.
	            		TestSuiteExecutionRecordSummaryDTO dto = testExecutionSuiteSumaryDTOs.get(dtoIndex++);
	        			if(resultGroupHandle != null)
	        			{
	        				// Advance the current-result index only for records that had a handle,
	        				// since currentResults was built in that same order and holds no
	        				// entries for records without a current result.
	        				ExecutionResultGroupSummaryDTO currentResut = currentResults[summaryIndex++];
	        				dto.setCurrentResult(currentResut);
	        			}
            		}
            }
        }
        return testExecutionSuiteSumaryDTOs.toArray(new TestSuiteExecutionRecordSummaryDTO[testExecutionSuiteSumaryDTOs.size()]);
    }
    
    /**
     * Builds minimal summaries with no current results; null records are skipped.
     */
    public TestSuiteExecutionRecordSummaryDTO[] toMinimalSummaryDTO(ITestSuiteExecutionRecord[] tsers) throws TeamRepositoryException {
		List<TestSuiteExecutionRecordSummaryDTO> testExecutionSuiteSumaryDTOs = new ArrayList<TestSuiteExecutionRecordSummaryDTO>();
		
		for (ITestSuiteExecutionRecord tser : tsers)
		{
			if (tser != null) {
				testExecutionSuiteSumaryDTOs.add(testExecutionSuiteToMinimalSummaryDTO(tser));
			}
		}
		return testExecutionSuiteSumaryDTOs.toArray(new TestSuiteExecutionRecordSummaryDTO[testExecutionSuiteSumaryDTOs.size()]);
    }
}
