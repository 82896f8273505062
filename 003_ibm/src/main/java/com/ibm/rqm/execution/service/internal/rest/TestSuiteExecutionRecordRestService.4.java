package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.ProcessContextParameterWrapper;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ItemVisitor;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.ExecutionRecordType;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseCustomAttributeQueryModel;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.CustomAttributeItemUtil;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.factory.ProcessAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

/**
 * Test Suite Execution Record REST Service
 * 
 */
public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestSuiteExecutionRecordRestService, ExecutionConstants {

    /**
     * Copy Test suite Execution record under same plan
     * 
     * @param params
     *            the project area, the item ids and the test phase
     * @return the number of test suite execution records created
     * @throws TeamRepositoryException
     */
    public int postCopyTSERUnderSamePlan(ParamsTSERCopy params) throws TeamRepositoryException
    {
        //Validate input
        if (!RestUtils.isParameterSet(params.tserItemIds))
        {
            // The item ids and the test phase are both required. The phase id must also parse as a
            // UUID.
            throw new TeamRepositoryException(Messages.getClientString("Execution_TSER_No_ItemIds")); //$NON-NLS-1$
        }
        if(!RestUtils.isParameterSet(params.testPhase)){
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[] { "testPhase" })); //$NON-NLS-1$ //$NON-NLS-2$
        }
        List<IItemHandle> tserHandleList = new ArrayList<IItemHandle>();
        for (final UUID itemId: params.tserItemIds)
        {
            // Handles are built with a null state, so the visitor fetches the current state of
            // each record.
            tserHandleList.add( (IItemHandle) ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(itemId, null));
        }
        
        // The counter lives in a holder object because the anonymous visitor below can only
        // capture final variables. The visitor increments the field once per copy it saves.
        class Count {
        	public int value;
        }
        final Count count = new Count();
        count.value = 0;
        
        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
        final IBucketLockService lockSvc = (IBucketLockService) getService(IBucketLockService.class);
        final ITestSuiteExecutionRecordService tserSvc = (ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class);
        final IProjectAreaHandle projectArea = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectArea), null);
        final UUID uuid = UUID.valueOf(params.testPhase);
        final ITestPhaseHandle phase = (ITestPhaseHandle)ITestPhase.ITEM_TYPE.createItemHandle(uuid, null);
        final IQueryService queryService = (IQueryService) this.getService(IQueryService.class);
        BaseCustomAttributeQueryModel.CustomAttributeQueryModel model = BaseCustomAttributeQueryModel.CustomAttributeQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        List<Object> queryParams = new ArrayList<Object>();
        ItemScope scope = ItemScope.TESTSUITE_EXECUTIONRECORD_LITERAL;
        // The filter keeps only non-archived custom attributes that are scoped to test suite
        // execution records in this project area. Query arguments are added in the same order as
        // the placeholders.
        IPredicate predicate = model.scope()._eq(query.newEnumArg());
        queryParams.add(scope);
        predicate = predicate._and(model.projectArea()._eq(query.newItemHandleArg()));
        queryParams.add(projectArea);
        predicate = predicate._and(model.archived()._isFalse());
        query.filter(predicate);
        // Integer.MAX_VALUE is passed as the page size, and the pages are then gathered into one
        // list. The custom attribute definitions are loaded once here rather than once per copied
        // record.
        IItemQueryPage page = queryService.queryItems(query, queryParams.toArray(), Integer.MAX_VALUE);
        final List<IItem> attrs = getAllItemsForPages(page);
        
        ItemVisitor tserVisitor = new ItemVisitor() {
            public void processItem(IItem item) throws TeamRepositoryException
            {
                ITestSuiteExecutionRecord oldTSER = (ITestSuiteExecutionRecord) item;
                ProcessContextParameterWrapper processParam = new ProcessContextParameterWrapper();
                processParam.teamArea = oldTSER.getProcessArea().getItemId().getUuidValue();
                processParam.projectArea = params.projectArea;
                // Creating a copy needs the "create" action of the save operation in the source
                // record's process area. A missing permission fails the whole call, not just this
                // record.
                permSvc.assertPermissionProcessAreaHandle(oldTSER.getProcessArea(), "com.ibm.rqm.execution.tser.save", "create"); //$NON-NLS-1$ //$NON-NLS-2$
                ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) ITestSuiteExecutionRecord.ITEM_TYPE.createItem();
                TestArtifactCommon.setCreationDate(tser);
                tser.setERecordType(ExecutionRecordType.TESTSUITEEXECUTIONRECORD_LITERAL);
                tser.setProcessArea(oldTSER.getProcessArea());
                tser.setOriginator(getAuthenticatedContributor());
                tser.setConfiguration(oldTSER.getConfiguration());
                tser.setVSuite(oldTSER.getVSuite());
                // The name is made unique within the project area before saving. Passing true lets
                // a new name be built instead of rejecting a clash with the source name.
                String name = tserSvc.nameUniquenessConstraint(projectArea, tser, oldTSER.getName(), true);
                tser.setName(name);
                tser.setOwner(oldTSER.getOwner());
                tser.setWeight(oldTSER.getWeight());
                tser.setExecutionPriority(oldTSER.getExecutionPriority());
                tser.setEstimate(oldTSER.getEstimate());
                tser.setTestPlan(oldTSER.getTestPlan());
                tser.setSummary(oldTSER.getSummary());
                // Every copy takes the requested phase rather than the source record's phase. The
                // phase is also part of the duplicate check and the lock key.
                tser.setPhase(phase);
                tser.getCollections().addAll(oldTSER.getCollections());
                
                
                for (IItem attr : attrs) {
                    ICustomAttribute cAttr = (ICustomAttribute) attr;
                    // Only custom attributes the source record actually has are copied, each
                    // together with its value.
                    if (CustomAttributeItemUtil.hasCustomAttribute(oldTSER, cAttr)) {
                        tser.addCustomAttribute(cAttr);
                        tser.setValue(cAttr, oldTSER.getValue(cAttr));
                    }
                }
               
                // Retry loop for saving the copy. Only a successful save sets done and raises the
                // count, so a record that is never saved adds nothing to the returned total.
                boolean done = false;
                int exceptionCount = 0;
                do {
	                try {
				        postTSER(tser, phase, projectArea, lockSvc, tserSvc);
				        ++count.value;
			            done = true;
	                } catch (StaleDataException e) {
	                	// Stale data and bucket lock collisions share one counter, so a record
	                	// gets at most 10 attempts in total, whichever mix of the two exceptions
	                	// occurs. When the limit is reached, the method returns and this record is
	                	// left uncounted.
	                	if (++exceptionCount >= 10) return;
	                } catch (DuplicateResourceException e) {
	                	// Another record already exists for the same suite, plan, phase and
	                	// configuration. Retrying cannot succeed, so the copy is dropped without
	                	// using up an attempt.
	                	return;
	                } catch (BucketLockCollisionException e) {
	                	// On a lock collision, look for a competing record once the lock is
	                	// released. If one now exists with a different item id, stop, because
	                	// another save won the race. Otherwise loop and try again.
	                	if (++exceptionCount >= 10) return;
	                    ITestSuiteExecutionRecord existingTSER = tserSvc.findDuplicateTestSuiteExecutionRecord(tser.getVSuite(), tser.getTestPlan(), phase, tser.getConfiguration(), false, projectArea);
	                    if (existingTSER != null && ! existingTSER.sameItemId(tser)) {
	                    	return;
	                    }
	                }
                } while (! done);
            }          
        };

        tserVisitor.fetchAndProcess(tserHandleList.toArray(new IItemHandle[tserHandleList.size()]), rSvc);

        // Records that were skipped as duplicates or ran out of retries are not included in this
        // number.
        return count.value;
    }
    
    private ITestSuiteExecutionRecord postTSER(final ITestSuiteExecutionRecord tser, final ITestPhaseHandle phase, 
    		final IProjectAreaHandle projectArea, IBucketLockService lockSvc, final ITestSuiteExecutionRecordService tserSvc) throws TeamRepositoryException {
	    // The lock key is built from the same four values the duplicate lookup uses. Two saves for
	    // the same combination therefore serialize, and the check and the save inside the
	    // transaction act as one step.
	    String bucketLockString = ExecutionRestServiceUtil.getBucketLockStringForTSER(tser.getVSuite(), tser.getTestPlan(), tser.getConfiguration(), phase);
	    final ITestSuiteExecutionRecord currentTSER = tser;
	    ITestSuiteExecutionRecord returnedTSER = (ITestSuiteExecutionRecord) lockSvc.runInTransactionS(new ITransactionRunnable<ITestSuiteExecutionRecord>() {
	            @Override
	            public ITestSuiteExecutionRecord run() throws TeamRepositoryException {
	            	// This duplicate check runs inside the locked transaction, so no competing
	            	// record can appear between the check and the save. A match with the same item
	            	// id is the record being saved and is allowed.
	            	ITestSuiteExecutionRecord existingTSER = tserSvc.findDuplicateTestSuiteExecutionRecord(currentTSER.getVSuite(), currentTSER.getTestPlan(), phase, currentTSER.getConfiguration(), false, projectArea);
	            	if (existingTSER != null && ! existingTSER.sameItemId(currentTSER)) {
	            		// The exception carries the existing record. Callers use it to return that
	            		// record instead of failing.
	            		throw new DuplicateResourceException(existingTSER);
	            	}
	            	
	                return (ITestSuiteExecutionRecord) tserSvc.save(currentTSER);
	            }
	        }, projectArea, ITestSuiteExecutionRecord.ITEM_TYPE.getName(), bucketLockString);
	    return returnedTSER;
    }

    public ITestSuiteExecutionRecord[] getTestSuiteExecutionRecordsModifiedSince(Date modifiedSince, ParametersGetTSER params) throws TeamRepositoryException {
        IRepositoryItemService rSvc = getItemService();
        IProjectAreaHandle projectArea = (IProjectAreaHandle) ProcessUtil.getProjectAreaHandle(rSvc, params);
		ITestSuiteExecutionRecordService executionSvc =  (ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class);
		return executionSvc.findAllTestExecutionSuiteModifiedSince(modifiedSince, params.includeArchived, projectArea);
    }
    
    @Override
    public ITransactionStatus save(TransactionItem item, ParametersPostTSER wrapper) throws TeamRepositoryException {
        // Saves through this entry point always clear isExecution, whatever the caller sent.
        wrapper.isExecution = false;
        TestSuiteExecutionRecordDTO result = postTestSuiteExecutionRecordDTO(wrapper);
        return new TransactionStatus(Status.OK_STATUS, UUID.valueOf(result.getItemId()), (EObject) result);
    }

    public TestSuiteExecutionRecordDTO postTestSuiteExecutionRecordDTO(ParametersPostTSER params) throws TeamRepositoryException {
    	ITestSuiteExecutionRecord ser;
    	// A duplicate is not treated as an error here. The existing record is returned, and the
    	// DTO marks it as a duplicate.
    	boolean isDuplicate = false;
    	try {
    		ser = postTestSuiteExecutionRecordEx(params);
    	} catch (DuplicateResourceException e) {
    		isDuplicate = true;
    		ser = (ITestSuiteExecutionRecord) e.getItem();
    	}
    	
        TestSuiteExecutionRecordDTO dto = testSuiteExecutionRecordToDTO(ser , params);
    	dto.setDuplicateRecord(isDuplicate);
    	return dto;
    }
    
    public ITestSuiteExecutionRecord postTestSuiteExecutionRecordEx(final ParametersPostTSER params) throws TeamRepositoryException, DuplicateResourceException {
        return postTestSuiteExecutionRecordImpl(params);
    }

    /**
     * This variant returns the existing record on a duplicate, with no way to tell the caller that
     * it was not newly created.
     */
    public ITestSuiteExecutionRecord postTestSuiteExecutionRecord(final ParametersPostTSER params) throws TeamRepositoryException {
    	try {
    		return postTestSuiteExecutionRecordImpl(params);
    	} catch (DuplicateResourceException e) {
    		return (ITestSuiteExecutionRecord) e.getItem();
    	}
    }
    
    private ITestSuiteExecutionRecord postTestSuiteExecutionRecordImpl(final ParametersPostTSER params) throws TeamRepositoryException {
        IQualityManagerConfigurationExecutionService qmConfigService = (IQualityManagerConfigurationExecutionService)getService(IQualityManagerConfigurationExecutionService.class);
               
        // The whole create or edit runs with the component UUID from the request set as the active
        // subcomponent.
        return (ITestSuiteExecutionRecord) qmConfigService.runWithActiveSubcomponentUUID(new Callable<ITestSuiteExecutionRecord>() {
			@Override
			public ITestSuiteExecutionRecord call() throws Exception {
				return postTestSuiteExecutionRecordImplInternal(params);
			}
        }, params.componentUUID);
    }
    
	private ITestSuiteExecutionRecord postTestSuiteExecutionRecordImplInternal(final ParametersPostTSER params) throws TeamRepositoryException {
    	final List<String> actions = new ArrayList<String>();

        final SaveOperationParameters<ITestSuiteExecutionRecord> saveParams = new SaveOperationParameters<ITestSuiteExecutionRecord>();
        
        boolean newTSER = params.newTestExecutionSuite;
        
        // Creating a record requires the versioned suite to be given.
        if (newTSER && ! RestUtils.isParameterSet(params.suiteVersionableItemId)) {
        	throw new TeamRepositoryException(Messages.getClientString("TSERRS_SUITENOTPROVIDED"));
        }
        
        IRepositoryItemService rSvc = (IRepositoryItemService) getItemService();
        IOptionRestService optionRestService = (IOptionRestService) getService(IOptionRestService.class);
		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
        // Only the projectArea property of the process area is fetched, because that is all this
        // method reads from it.
        IProcessArea processArea =ProcessAreaRepository.make(getItemService()).read(processAreaHandle, new String[] { ProcessAreas.Properties.projectArea() });
        IProjectAreaHandle projectArea = (IProjectAreaHandle) processArea.getProjectArea();
        ITestSuiteExecutionRecordService tserSvc = (ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class);
        final ITestSuiteExecutionRecord tser;
        if (newTSER) {
            actions.add("create"); //$NON-NLS-1$
            tser = tserSvc.createTestExecutionSuite(projectArea, Util.trimToSmallString(params.name));
            // An originator that is given but cannot be resolved to a handle leaves the originator
            // unset rather than falling back to the caller. Only an absent parameter makes the
            // authenticated contributor the originator.
            if (RestUtils.isParameterSet(params.originator)) {
                IContributorHandle originator = (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.originator, null);
                if(originator != null) {
                    tser.setOriginator(originator);
                }
               
            } else {
                tser.setOriginator(getAuthenticatedContributor());
            }
            tser.setProcessArea(processAreaHandle);
            
        } else {
            actions.add("edit"); //$NON-NLS-1$
            // An existing record is looked up by item id first, then by id, then by external id,
            // in that order of preference.
            if (RestUtils.isParameterSet(params.itemId))
            {
                ITestSuiteExecutionRecordHandle testSuiteHandle = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(UUID.valueOf(params.itemId), null);
                tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(testSuiteHandle, null);
            }
            else if (RestUtils.isParameterSet(params.id))
            {
                tser = tserSvc.findTestExecutionSuiteById(params.id, false, projectArea);
            }
            else
            {
                tser = tserSvc.findTestExecutionSuiteByExternalId(params.externalId, false, false, projectArea);
            }
        }
        if (RestUtils.isParameterSet(params.name)) {
            // The name is trimmed and shortened before the uniqueness check. The possibly adjusted
            // name is written back into params for the later save.
            String trimmed = Util.trimToSmallString(params.name.trim());
            params.name = tserSvc.nameUniquenessConstraint(projectArea, tser, trimmed, params.buildUniqueName);
        }

        // Optimistic concurrency check for edits only. A state id that differs from the stored one
        // means the client saw an older version, and a stale data error is raised.
        if (!newTSER && RestUtils.isParameterSet(params.stateId)) {
            if (!params.stateId.equals(CommonUtils.resolveStateId(tser,rSvc))) {
                throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), tser, null);
            }
        }
        
        saveParams.setItem(tser);
        IVersionedTestSuiteHandle vSuiteH = null;
        if (newTSER) {
            // The suite handle is passed to the operation parameters only for new records, so that
            // process advisors can see it.
            vSuiteH = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(params.suiteVersionableItemId,null);
        	saveParams.setvSuiteHandle(vSuiteH);
        }
        IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);

        try
        {
            // The save runs as an advisable operation, so process preconditions and permissions
            // for "create" or "edit" apply. The saved item is handed back through saveParams
            // because run cannot return it.
            serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.tser.save", saveParams, processArea) { //$NON-NLS-1$
                public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                    ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) saveParams.getItem();
                    ITestSuiteExecutionRecord newItem =  doPostTestSuiteExecutionRecord(tser,params);
                    saveParams.setItem(newItem);
                    return null;
                }
                
                public String[] getActions() throws TeamRepositoryException {
                    return actions.toArray(new String[actions.size()]);
                }
            });
        }
        catch (TeamOperationCanceledException e) {
            IOperationReport report = e.getReport();
            String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
            throw new TeamRepositoryException(message, e);
        }

        ITestSuiteExecutionRecord createdTser = (ITestSuiteExecutionRecord) saveParams.getItem();

        if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
            setPredecessorConfiguration(createdTser , params.mergedFromConfigItemId, rSvc, (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class));
        }
        
        TestSuiteUtils tsUtils = new TestSuiteUtils(this, rSvc);
        // Test case execution records are generated only for a newly created record, and only when
        // the project option is on.
        if(newTSER && PlanningRestUtil.isCreateTCERWithTSEREnabled(optionRestService, projectArea.getItemId())) {
			tsUtils.createTCERForTSER(createdTser, projectArea, null, null, params.calculateDeafaultScript, false);				
		}
		
        // The record is fetched again, so the caller receives its state after the predecessor and
        // test case execution record steps.
        createdTser = (ITestSuiteExecutionRecord) rSvc.fetchItem(createdTser, null);

        return createdTser;    
    }
    

    public void postSynchTCERforTSER(final ParamsSynchTSER params) throws TeamRepositoryException {
       
        // A project area must be given, and the option must be enabled, or nothing is
        // synchronized. Each listed record then gets its test case execution records created in
        // turn.
        if(params.projectArea != null && !params.projectArea.isEmpty()){
        	IRepositoryItemService rSvc = getItemService();
        	IOptionRestService optionRestService = (IOptionRestService) getService(IOptionRestService.class);
        	IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectArea), null);
        	
        	if(PlanningRestUtil.isCreateTCERWithTSEREnabled(optionRestService, projectArea.getItemId())) {
        		TestSuiteUtils tsUtils = new TestSuiteUtils(this, rSvc);
	            for(UUID tserItemID : params.tserItemIds) {
	            	ITestSuiteExecutionRecordHandle tserHandle = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(tserItemID, null);
	            	ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserHandle, null);
	            	tsUtils.createTCERForTSER(tser, projectArea, null, null, false, false);
	            }
	
        	}else{
        		throw new TeamRepositoryException("Create TCER with TSER option is not enabled for this project area");
        	}
        }else{
        	throw new TeamRepositoryException("Project Area cannot be empty");
        }
    }
    
    private ITestSuiteExecutionRecord doPostTestSuiteExecutionRecord(final ITestSuiteExecutionRecord tser, final ParametersPostTSER params) throws TeamRepositoryException {
        IQualityManagerConfigurationExecutionService qmConfigService = (IQualityManagerConfigurationExecutionService)getService(IQualityManagerConfigurationExecutionService.class);
              
        // The save itself again runs with the request's component UUID active, because it is
        // called from inside the advisable operation.
        return (ITestSuiteExecutionRecord) qmConfigService.runWithActiveSubcomponentUUID(new Callable<ITestSuiteExecutionRecord>() {
			@Override
			public ITestSuiteExecutionRecord call() throws Exception {
				return doPostTestSuiteExecutionRecordInternal(tser, params);
			}
        }, params.componentUUID);
    }


}
