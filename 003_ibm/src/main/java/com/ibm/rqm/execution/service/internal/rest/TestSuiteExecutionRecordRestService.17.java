package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.save.ProcessContextParameterWrapper;
import com.ibm.rqm.common.service.util.ItemVisitor;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.service.IExecutionCopyUtilService;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("restriction")
public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon 
	implements ITestSuiteExecutionRecordRestService, ExecutionConstants {
	
	@Override
	public int postCopyTSER(ITestSuiteExecutionRecordRestService.ParamsTSERCopy params) throws TeamRepositoryException {
		// Reject a request with no record ids before any service lookups are made.
		if (!RestUtils.isParameterSet(params.tserItemIds)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_TSER_No_ItemIds")); //$NON-NLS-1$
		}
		List<IItemHandle> tserHandleList = new ArrayList<IItemHandle>();
		for (UUID itemId : params.tserItemIds) {
			tserHandleList.add(ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(itemId, null));
		}
		
		// The anonymous visitor can only capture final locals, so this holder lets it bump the
		// count through a final reference.
		class Count {
			public int value;
		}
		final Count count = new Count();
		count.value = 0;
		
		final IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		final IPermissionService permSvc = (IPermissionService)getService(IPermissionService.class);
		
		final IBucketLockService lockSvc = (IBucketLockService)getService(IBucketLockService.class);
		
		final ITestSuiteExecutionRecordService tserSvc = (ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class);
		
		final IExecutionCopyUtilService copyUtilService = (IExecutionCopyUtilService) getService(IExecutionCopyUtilService.class);
		
		final IProjectAreaHandle projectArea = (IProjectAreaHandle) copyUtilService.getItemHandleFromParameter(params.projectArea, IProjectArea.ITEM_TYPE);
		
		final IVersionedTestPlanHandle vPlan = (IVersionedTestPlanHandle) copyUtilService.getItemHandleFromParameter(params.vTestPlan, IVersionedTestPlan.ITEM_TYPE);
		final ITestPhaseHandle phase = (ITestPhaseHandle) copyUtilService.getItemHandleFromParameter(params.testPhase, ITestPhase.ITEM_TYPE);
		final IVersionedTestSuiteHandle vSuite = (IVersionedTestSuiteHandle) copyUtilService.getItemHandleFromParameter(params.vTestSuite, IVersionedTestSuite.ITEM_TYPE);
		// The plan, phase and suite are checked together before any record is fetched, so a bad
		// combination fails the whole request with nothing copied.
		copyUtilService.checkTestPhaseAndTestSuiteInTestPlan(vPlan, phase, vSuite, projectArea);
		
		
		final com.ibm.rqm.common.service.util.ItemVisitor tserVisitor = 
			new com.ibm.rqm.common.service.util.ItemVisitor() {
				public void processItem(IItem item) throws TeamRepositoryException {
					final ITestSuiteExecutionRecord oldTSER = (ITestSuiteExecutionRecord)item;
					
					// Check permissions on the process area of the given TSER
					ProcessContextParameterWrapper processParam = new ProcessContextParameterWrapper();
					processParam.teamArea = oldTSER.getProcessArea().getItemId().getUuidValue();
					processParam.projectArea = params.projectArea;
					
					// The create permission is checked against the source record's process area,
					// one record at a time.
					permSvc.assertPermissionProcessAreaHandle(oldTSER.getProcessArea(), 
							"com.ibm.rqm.execution.tser.save", "create"); //$NON-NLS-1$ //$NON-NLS-2$
					
					// Copy TSER
					ITestSuiteExecutionRecord tser = copyUtilService.duplicateTSER(oldTSER, projectArea);
					
					// Check the uniqueness of name for the new TSERs. If a test suite is set, find out its copy name, else fallback to the old name.
					String name;
					// With no target suite given, the copy keeps the source record's suite and
					// name.
					if (vSuite != null) {
						tser.setVSuite(vSuite);
						name = copyUtilService.getTSERNameByTestSuite(vSuite, oldTSER);
					} else {
						tser.setVSuite(oldTSER.getVSuite());
						name = oldTSER.getName();
					}
					// The uniqueness check runs after the suite is set, because the copy's suite
					// takes part in the name lookup.
					name = tserSvc.nameUniquenessConstraint(projectArea, tser, name, true);
					tser.setName(name);
					
					// save the new TSERs
					tser.setTestPlan(vPlan);
					tser.setPhase(phase);
					
					boolean passed = false;
					int exceptionCount = 0;
					// Stale data and bucket lock collisions share one counter, so at most 10 save
					// attempts are made per record. Once the limit is reached, this record is
					// skipped without being counted, and the remaining records are still
					// processed.
					do {
						try {
							postTSER(tser, phase, projectArea, lockSvc, tserSvc);
							count.value++;
							passed = true;
						} catch (StaleDataException e) {
							exceptionCount++;
							if (exceptionCount >= 10) {
								return;
							}
						} catch (DuplicateResourceException e) {
							// A duplicate is dropped at once, with no retry, and is not counted.
							return;
						} catch (BucketLockCollisionException e) {
							exceptionCount++;
							if (exceptionCount >= 10) {
								return;
							}
							// On a lock collision, stop retrying if another record already exists
							// for the same suite, plan, phase and configuration under a different
							// item id. Otherwise the loop tries the save again.
							ITestSuiteExecutionRecord tserDup = tserSvc.findDuplicateTestSuiteExecutionRecord(
									tser.getVSuite(), tser.getTestPlan(), phase, 
									tser.getConfiguration(), false, projectArea);
							if (tserDup != null  && !tserDup.sameItemId(tser)) {
								return;
							}
						}
					} while(!passed);
				}
		};
		
		tserVisitor.fetchAndProcess(tserHandleList.toArray(new IItemHandle[tserHandleList.size()]), rSvc);
		
		// Only copies that actually saved are counted, so this may be lower than the number of ids
		// passed in.
		return count.value;
	}
	
	// The task id takes precedence over the ERG id.
	UUID getReservedByArtifactId(UUID ergItemId, UUID taskId) throws TeamRepositoryException {
		// Returns null when both ids are null.
		UUID rtn = null;
		if (taskId != null) {
			rtn = taskId;
		} else if (ergItemId != null) {
			rtn = ergItemId;
		}
		return rtn;
	}

	@Override
	public void linkAdded(IReference source) throws TeamRepositoryException {
	}

	@Override
	public void archiveFollowUp(IItemHandle itemHandle) throws TeamRepositoryException {
		// Always fails, because archive follow-up is not offered for this artifact.
		throw new TeamRepositoryException("archiveFollowUp Not Supported"); //$NON-NLS-1$
	}
}
