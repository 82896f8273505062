package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.common.web.rest.dto.TCERSynchStatusForTSERDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.ITestSuiteStep;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * RESTful service for TestSuiteExecutionRecord
 * 
 */

public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon implements
        ITestSuiteExecutionRecordRestService, ExecutionConstants {

    /** {@inheritDoc} */
	public ExecutionResultGroupSummaryDTO postRollUpTSERResults(ParamsRollupTSER params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.projectArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", //$NON-NLS-1$
					new Object[] { "projectArea" }));
		}
		if (!RestUtils.isParameterSet(params.tserItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", //$NON-NLS-1$
					new Object[] { "tserItemId" })); //$NON-NLS-1$
		}

		final IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
				.createItemHandle(UUID.valueOf(params.projectArea), null);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		final IExecutionResultGroupService ergSvc = (IExecutionResultGroupService) getService(IExecutionResultGroupService.class);
		IExecutionResultGroupRestService ergRSvc = (IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class);
		IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
		IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
		IIntegrationService integSvc = (IIntegrationService) getService(IIntegrationService.class);
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
        
        IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);
        IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
        IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(IBuildDefinitionService.class);

		// The TSER that will get the rolled up results.
		final ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(
				params.tserItemId, null), null);
		permSvc.assertPermissionProcessAreaHandle(tser.getProcessArea(),
				"com.ibm.rqm.execution.testsuitelog.save", "rollup"); //$NON-NLS-1$ //$NON-NLS-2$

		IExecutionResultGroup[] ergs = null;

		// use the suite results given by the caller
		if (RestUtils.isParameterSet(params.suiteResultItemIds)) {
			IExecutionResultGroupHandle[] erghs = new IExecutionResultGroupHandle[params.suiteResultItemIds.length];
			int index = 0;
			for (UUID ergItemId : params.suiteResultItemIds) {
				erghs[index++] = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(ergItemId, null);
			}
			IItem[] items = rSvc.fetchItems(erghs, null);

			IExecutionResultGroup ergroups[] = new IExecutionResultGroup[items.length];
			index = 0;
			for (IItem item : items) {
				ergroups[index++] = (IExecutionResultGroup) item;
			}

			// IMPORTANT: the array should be sorted based on the ID (newest first)
			Arrays.sort(ergroups, new Comparator<IExecutionResultGroup>() {
				// Compares with explicit tests rather than subtraction, which keeps the order
				// right even for IDs far apart.
				public int compare(IExecutionResultGroup erg1, IExecutionResultGroup erg2) {

					if (erg1.getId() < erg2.getId()) {
						return 1;
					}
					if (erg1.getId() > erg2.getId()) {
						return -1;
					}
					return 0;
				}
			});

			List<IExecutionResultGroup> ergList = new ArrayList<IExecutionResultGroup>();
			for (IExecutionResultGroup erg : ergroups) {
				// if it is not in progress state then add it
				if (!IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(erg.getState())) {
					ergList.add(erg);
				}
			}
			ergs = ergList.toArray(new IExecutionResultGroup[ergList.size()]);
		}

		// server recomputing the ERGs
		else {
			// Without caller-supplied IDs the server finds the suite results of the TSER itself,
			// already ordered by ID.
			ergs = ergSvc.findSuiteLogInTSEROrderById(tser, false, projectArea, true);
		}

		// if there is nothing to rollup then do not rollup
		if (!RestUtils.isParameterSet(ergs)) {
			throw new TeamRepositoryException(Messages.getClientString("TSER_Rollup.2")); //$NON-NLS-1$
		}
        IExecutionResultGroup testSuiteResult = null;
        // The last rollup result is going to be the most recent suite result present on the tser
		if (!ergs[0].sameItemId(tser.getLastRollupResult(rSvc))) {
			IExecutionResultGroup __executionResultGrp = (IExecutionResultGroup) IExecutionResultGroup.ITEM_TYPE.createItem();
			TestArtifactCommon.setCreationDate(__executionResultGrp);
			__executionResultGrp.setRollupResult(true);

			__executionResultGrp.setProcessArea(tser.getProcessArea());

			// set originator and owner before getting to planning phase
			__executionResultGrp.setOriginator(getAuthenticatedContributor());
			__executionResultGrp.setOwner(getAuthenticatedContributor());

			__executionResultGrp.setConfiguration(tser.getConfiguration());
			// the execution record and result is the same and the only link between the parent and child
			__executionResultGrp.setExecutionRecord(tser);

			__executionResultGrp.setWeight(tser.getWeight());

			String trimmed = Util.trimToSmallString(tser.getName());
			trimmed = ergSvc.nameUniquenessConstraint(projectArea, __executionResultGrp, trimmed, true);
			__executionResultGrp.setName(trimmed);

			final HashMap<String, IExecutionResultGroup> resultUsedForRollUp = new HashMap<String, IExecutionResultGroup>();
			IVersionedTestSuite vSuite = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null);
			ITestSuite suiteLimitedProperty = (ITestSuite) rSvc.fetchItem(vSuite.getTestSuite(), null);
			__executionResultGrp.setHistoricalTestSuite(suiteLimitedProperty);

			if (tser.getTestPlan() != null) {
				__executionResultGrp.setVTestPlan(tser.getTestPlan());
				IVersionedTestPlan vPlan = (IVersionedTestPlan) rSvc.fetchItem(tser.getTestPlan(), null);
				ITestPlan plan = (ITestPlan) rSvc.fetchItem(vPlan.getTestPlan(), null);
				__executionResultGrp.setHistoricalTestPlan(plan);
			}

			__executionResultGrp.setSequentialExecution(suiteLimitedProperty.isSequentialExecution());
			int index = 0;
			List<ITestExecutionSuiteElement> newElements = new ArrayList<ITestExecutionSuiteElement>();
			List<ITestSuiteStep> steps = vSuite.getSteps();
			// Map to determine if any of the steps is present twice in the test cases
			Map<String, Boolean> stepMap = new HashMap<String, Boolean>();
			for (final ITestSuiteStep step : steps) {

				IVersionedTestCaseHandle vTestCase = step.getVTestCase();
				IVersionedExecutionScriptHandle vScript = step.getVScript();

				// The key joins the versioned test case UUID with the script UUID when there is
				// one, so the same test case with two different scripts gives two distinct keys.
				String key = vTestCase.getItemId().getUuidValue();
				if (vScript != null) {
					key += vScript.getItemId().getUuidValue();
				}
				Boolean isPresent = stepMap.get(key);
				// A repeated test case and script pair cannot be mapped to a single result, so the
				// whole rollup is refused; the message names the script only when the step has
				// one.
				if (RestUtils.isParameterSet(isPresent)) {
					IExecutionScript script = null;
					if (vScript != null) {
						IVersionedExecutionScript versionedScript = (IVersionedExecutionScript) rSvc.fetchItem(vScript, null);
						script = (IExecutionScript) rSvc.fetchItem(versionedScript.getExecutionScript(), null);
					}
					IVersionedTestCase versionedCase = (IVersionedTestCase) rSvc.fetchItem(vTestCase, null);
					ITestCase testcase = (ITestCase) rSvc.fetchItem(versionedCase.getTestCase(), null);

					// cannot rollup, so just throw an exception
					if (script != null) {
						String errorMessage = Messages.getClientString("TSER_Rollup.1", new Object[] { testcase.getName(), script.getName() }); //$NON-NLS-1$
						throw new TeamRepositoryException(errorMessage);
					} else {
						String errorMessage = Messages.getClientString("TSER_Rollup.4", new Object[] { testcase.getName() }); //$NON-NLS-1$
						throw new TeamRepositoryException(errorMessage);
					}
				}
				stepMap.put(key, Boolean.TRUE);

				// use the first result in a final state; a deferred result is only kept as a fallback
				boolean isPassed = false;
				ITestExecutionSuiteElement rollupElement = null;
				IExecutionResult rollupResult = null;
				IExecutionResultGroup rollUpResultGroup = null;

				for (IExecutionResultGroup erg : ergs) {
					List<ITestExecutionSuiteElement> elements = erg.getElements();
					for (ITestExecutionSuiteElement element : elements) {
						// Elements without a task result have nothing to roll up and are skipped.
						if (element.getTaskResult() == null) {
							continue;
						}
						IExecutionTaskResultHandle erh = element.getTaskResult();
						IExecutionResult er = (IExecutionResult) rSvc.fetchItem(erh, null);

						ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) rSvc.fetchItem(er.getExecutionRecord(), null);
						// A match needs the same test case and the same script, where no script on
						// the step only matches an element that has no script either.
						if (vTestCase.sameItemId(tcer.getTestCase())
								&& ((vScript == null && element.getVScript() == null) || (vScript != null && element.getVScript() != null && vScript
										.sameItemId(element.getVScript())))) {

							// A matching result with no state is not used, but the break below
							// still ends the scan of that group.
							if (er.getState() != null) {
								IExecutionResultState state = (IExecutionResultState) rSvc.fetchItem(er.getState(), IRepositoryItemService.COMPLETE);
								String result = state.getId();
								if (result.equals(IExecutionResultStateService.DefaultExecutionState.PASSED.getId())
										|| result.equals(IExecutionResultStateService.DefaultExecutionState.FAILED.getId())
										|| result.equals(IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId())
										|| result.equals(IExecutionResultStateService.DefaultExecutionState.ERROR.getId())
										|| result.equals(IExecutionResultStateService.DefaultExecutionState.PAUSED.getId())
										|| result.equals(IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId())
										|| result.equals(IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId())
										|| result.equals(IExecutionResultStateService.DefaultExecutionState.INCOMPLETE.getId())) {
									rollupElement = element;
									rollupResult = er;
									rollUpResultGroup = erg;
									isPassed = true;
								} else if (result.equals(IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId())) {

									rollupElement = element;
									rollupResult = er;
									rollUpResultGroup = erg;
								}
							}

							// Only the first matching element of each group is looked at.
							break; // this breaks out of the element for loop, as we found our result
						}
					}
					if (isPassed) {
						break; // break out of passed as we found what we want for a result
					}
				}

				// if we found an element then create a new one
				if (rollupElement != null) {

					// Records each suite result that supplied at least one element; only these go
					// into the rolled-up-from list and the build check.
					if (resultUsedForRollUp.get(rollUpResultGroup.getItemId().getUuidValue()) == null) {
						resultUsedForRollUp.put(rollUpResultGroup.getItemId().getUuidValue(), rollUpResultGroup);
					}

					ITestExecutionSuiteElement newElement = (ITestExecutionSuiteElement) ITestExecutionSuiteElement.HELPER_TYPE.createHelper();
					newElement.setExecutionRecord(rollupElement.getExecutionRecord());
					newElement.setTaskResult(rollupResult);
					// index counts only steps that found a result, so the new elements are
					// numbered 0, 1, 2, ... with no gaps for steps left out.
					newElement.setIndex(index++);
					newElement.setAdapterId(rollupElement.getAdapterId());
					newElement.setVScript(vScript);
					newElement.setOwner(rollupElement.getOwner());
					newElements.add(newElement);
				}
			}

			// Elements are added before the state, points and end time are rolled up from them.
			__executionResultGrp.getElements().addAll(newElements);

			IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
			ExecutionRestServiceUtil.rollupStatePointsAndEndTimeForSuiteResult(rSvc, resultStateSvc, __executionResultGrp, true);

			// collect the suite results used for the rollup and the build record they have in common
			final List<IExecutionResultGroup> rollupResults = new ArrayList<IExecutionResultGroup>();
			IBuildRecordHandle buildHandle = null;
			// Walks ergs rather than the map so rollupResults keeps the newest-first order.
			for (IExecutionResultGroup __erg : ergs) {
				// first get the rollup from results, this is used to set rolled up stuff
				IExecutionResultGroup resultRollup = resultUsedForRollUp.get(__erg.getItemId().getUuidValue());

				// Is this used for rollup?
				if (resultRollup != null) {
					rollupResults.add(resultRollup);

					IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(this.getPublicRepositoryURL(), resultRollup, resultRollup,
							linkService, integSvc, internalOslcSvc, rSvc);
					// The first used result sets the build record; any later one with a different
					// or no build record clears it, so a build record is linked only when every
					// used result shares it.
					if (rollupResults.size() == 1) {
						buildHandle = (IBuildRecordHandle) brH;
					} else {
						if ((brH != null && !brH.sameItemId(buildHandle)) || (brH == null)) {
							buildHandle = null;
						}
					}

				}

			}

			// At least one step found a result whenever this is reached, so rollupResults is not
			// empty here; the earliest start time among the used results becomes the rollup start
			// time.
			long startTime = rollupResults.get(0).getStartTime();
			for (IExecutionResultGroup erg : rollupResults) {
				if (erg.getStartTime() < startTime) {
					startTime = erg.getStartTime();
				}
			}

			__executionResultGrp.setStartTime(startTime);

			// Append the currently executed ones to our "rolled up from" list
			__executionResultGrp.getRollupFromPreviousResults().addAll(rollupResults);

			((IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class)).setPlanAndPhase(__executionResultGrp);
            final IExecutionResultGroup erg = __executionResultGrp;
            final IBuildRecordHandle buildRecH = buildHandle;
            // Saving the new result, linking the build record and updating the TSER happen in one
            // transaction so the TSER never points at an unsaved result.
            testSuiteResult = ((IExecutionResultGroup) runInTransaction(false, new ITransactionRunnable<IExecutionResultGroup>() {
               
                /* (non-Javadoc)
                 * @see com.ibm.team.repository.service.ITransactionRunnable#run()
                 */
                public IExecutionResultGroup run() throws TeamRepositoryException {
                    //Set the buildrecord
                    if (buildRecH != null) {
                        ExecutionBuildInfoUtil.setExecutionResultGroupBuildRecordURILink(projectArea, rSvc, buildRecH, erg, auditService, 
                                                                             internalOslcSvc, linkService, buildDefSvc, true);
                    }
                    
                    IExecutionResultGroup savedERG = ergSvc.save(erg);
                    
                    // The TSER is changed through a working copy; lastRollupResult is always set,
                    // while currentResult is set only when the project option asks for it.
                    ITestSuiteExecutionRecord workingcopy = (ITestSuiteExecutionRecord) tser.getWorkingCopy();
                    // if we are suppose to set appropriately 
                    if (PlanningRestUtil.isSetRollupResultAsCurrentResult(optSvc, projectArea.getItemId())) {
                        workingcopy.setCurrentResult(savedERG);
                    }
                    workingcopy.setLastRollupResult(savedERG);
                    ((ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class)).save(workingcopy);
                    return savedERG;
                }
            }));            

		} else {
			testSuiteResult = ergs[0];
		}

		// Only the summary of the single result is returned, so every optional part is turned off.
		IExecutionResultGroupRestService.ToDTOParams dtoParams = new IExecutionResultGroupRestService.ToDTOParams();
		dtoParams.includeResult = false;
		dtoParams.includeFullResult = false;
		dtoParams.includeRequest = false;
		dtoParams.includeTestcase = false;
		dtoParams.includeTestPlan = false;
		dtoParams.includeTestPhase = false;
		dtoParams.includeConfiguration = false;
		dtoParams.includeTestScript = false;
		dtoParams.includeFullTestcase = false;
		dtoParams.includeElements = false;
		dtoParams.includeFlattenedTestCase = false;
		// we won't pass the flag include sub elements as
		// we are only passing info regarding the main one
		ExecutionResultGroupSummaryDTO[] dtos = ergRSvc.toSummaryDTO(new IExecutionResultGroup[]{testSuiteResult}, dtoParams);

		// One group goes in, so the summary is at index 0.
		return dtos[0];
    }

	@Override
	public TCERSynchStatusForTSERDTO[] getTSERSynchWithTCERStatus(ParamsSynchTSER params) throws TeamRepositoryException {

		// Only the project area is checked here; a null tserItemIds list would fail in the loop.
		if (params.projectArea == null || params.projectArea.isEmpty()) {
			throw new TeamRepositoryException("Project Area cannot be empty");
		}
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
				.createItemHandle(UUID.valueOf(params.projectArea), null);
		
		boolean retval = false;
		TCERSynchStatusForTSERDTO tmpDTO = null;
		List<TCERSynchStatusForTSERDTO> retTserList = new ArrayList<TCERSynchStatusForTSERDTO>();
		
		TestSuiteUtils tsUtils = new TestSuiteUtils(this, rSvc);
		
		// One DTO is returned per requested TSER, in the order given.
		for(UUID tserItemID : params.tserItemIds) {
			
			// Resetting the retval param to false
			retval = false;
			
			// Create DTO object
			tmpDTO = RestFactory.eINSTANCE.createTCERSynchStatusForTSERDTO();
			tmpDTO.setInternalId(tserItemID);

			// Get the TSER handle
			ITestSuiteExecutionRecordHandle tserHandle = (ITestSuiteExecutionRecordHandle)ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(tserItemID, null);
			ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserHandle, null);
			
			// Calculate the boolean for TSER sync with TCER status
			retval = tsUtils.checkTSERsynchWithTCER(tser, projectArea);
			
			// Add boolean to DTO
			tmpDTO.setSynchRequired(retval);
			// Add DTO to DTO List
			retTserList.add(tmpDTO);
		}
		return retTserList.toArray(new TCERSynchStatusForTSERDTO[retTserList.size()]);
	}
}
