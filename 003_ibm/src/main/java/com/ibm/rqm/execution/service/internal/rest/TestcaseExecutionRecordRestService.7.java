package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.sequencer.common.IJobScheduler;
import com.ibm.rational.test.lm.sequencer.service.IJobSchedulerService;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.internal.registry.ExecutionFrequencyTypeRegistry;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.common.service.ITestPhaseService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestcaseExecutionRecordRestService, ExecutionConstants  {

    private ITestcaseExecutionRecord modifyTER(ITestcaseExecutionRecord ter, IVersionedTestCaseHandle vTestCaseH, IVersionedTestPlanHandle vPlanH, IProcessArea ProcessArea, boolean setNullPlan, ITestPhaseHandle phase, boolean setNullPhase,
            AssetConfigurationHandle configurationH, boolean setNullConfig,boolean isPlanChanged, boolean isPhaseChanged,boolean isConfigChanged, ParametersPostExecWorkItem params) throws TeamRepositoryException, BucketLockCollisionException {
       
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(ter.getProcessArea());
        // Everything below changes this working copy, not the item passed in. The project area is
        // read from the passed-in record first, so it is the record's project area before any
        // process area change.
        ter= (ITestcaseExecutionRecord) ter.getWorkingCopy();
       
        boolean isNameChanged = false;

        if (!ProcessArea.getItemId().equals(ter.getProcessArea().getItemId())) {
            ter.setProcessArea(ProcessArea);
        }

        if (vPlanH != null) {
            ter.setTestPlan(vPlanH);
        } else if (setNullPlan) {
            // Clearing the test plan also clears the phase, because a phase only has meaning
            // within a plan.
            ter.setTestPlan(null);
            ter.setPhase(null);
        }

        // An explicit null request clears the configuration even when configurationH is null.
        // Otherwise the configuration is set only when it names a different item.
        if (setNullConfig || configurationH != null && !configurationH.sameItemId(ter.getConfiguration())) {
            ter.setConfiguration(configurationH);
        }

        // A new phase is checked and applied only when the record, after the plan update above,
        // has a test plan. With no plan, the requested phase is ignored and no error is raised.
        if (phase != null && !phase.sameItemId(ter.getPhase())) {
            IVersionedTestPlanHandle planH = ter.getTestPlan();
            if (planH != null) {
                IVersionedTestPlan vPlan = (IVersionedTestPlan) rSvc.fetchItem(planH, null);
                ITestPhase[] testphases = ((ITestPhaseService) getService(ITestPhaseService.class)).findAllTestPhaseByPlan(projectArea, false, vPlan);
                // the phase must belong to the record's test plan
                boolean isInTestPlan = false;
                for (ITestPhase testphase : testphases) {
                    // UUID values are compared rather than handles, so a phase with the same item
                    // id always matches, whatever its state.
                    if (testphase.getItemId().getUuidValue().equals(phase.getItemId().getUuidValue())) {
                        isInTestPlan = true;
                        break;
                    }
                }
                if (!isInTestPlan) {
                    throw new TeamRepositoryException(com.ibm.rqm.execution.service.internal.Messages.getString("ExecutionCopyUtil_1"));
                }
                ter.setPhase(phase);
            }
        } else if (setNullPhase) {
            ter.setPhase(null);
        }

        ITestCase testCase = null;
        // Only a new record copies defaults from the test case. testCase stays null for updates,
        // and the default-name branch below relies on it being set.
        if (params.newExecutionWorkItem) {
            ter.setTestCase(vTestCaseH);
            IVersionedTestCase versionedTestCase = (IVersionedTestCase) getItemService().fetchItem(vTestCaseH, null);
            testCase = (ITestCase) rSvc.fetchItem(versionedTestCase.getTestCase(), new String[] {ITestCase.WEIGHT_PROPERTY, ITestCase.ESTIMATE_PROPERTY, ITestCase.PRIORITY_PROPERTY, ITestCase.NAME_PROPERTY});
            // A weight of zero or less means "not supplied", so the test case weight is used. A
            // positive value is applied later.
            if (params.weight <= 0)
                ter.setWeight(testCase.getWeight());
            // A default script is chosen automatically only when the test case has exactly one
            // script. With zero or several scripts, none is chosen.
            if (versionedTestCase.getVScripts().size() == 1 && params.defaultScript == null)
                ter.setVDefaultScript((IVersionedExecutionScriptHandle) versionedTestCase.getVScripts().get(0));
            if (!RestUtils.isParameterSet(params.executionPriority))
                ter.setExecutionPriority(testCase.getPriority());
            // Estimates of -2 or lower mean "not supplied". A value of -1 is a real value and is
            // applied further down.
            if (params.estimate <= -2l)
                ter.setEstimate(testCase.getEstimate());
        }

     
        IVersionedExecutionScript vScript;
        if (params.defaultScript != null) {
            vScript = null;
            try {
                // defaultScript may be an item UUID or a script id. A string that does not parse
                // as a UUID is treated as an id and looked up in the project area.
                UUID itemId = UUID.valueOf(params.defaultScript);
                IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(itemId, null);
                vScript = (IVersionedExecutionScript) getItemService().fetchItem(vScriptHandle, null);
            } catch (java.lang.IllegalArgumentException e) {
                // not a UUID: look the script up by its id in the project area
                IManualExecutionScriptRestService.ParamsGetExecutionScripts parammsS = new IManualExecutionScriptRestService.ParamsGetExecutionScripts();
                parammsS.projectAreaItemId = projectArea.getItemId().getUuidValue();
                parammsS.id = params.defaultScript;

                IVersionedExecutionScript[] vScripts = ((IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class)).getExecutionScripts(parammsS);
                if (vScripts != null && vScripts.length > 0) {
                    // If several scripts share the id, the first one returned is used. If none
                    // match, the default script is left unchanged.
                    vScript = vScripts[0];
                }
            }
            if (vScript != null) {
                ter.setVDefaultScript(vScript);
            }
        }
         else if (! params.isBulkUpdate) {
            // Outside a bulk update, omitting defaultScript clears it. A bulk update leaves the
            // current default script alone.
            ter.setVDefaultScript(null);   
        }
        
        if (params.weight > 0)
            ter.setWeight(params.weight);
        
        if (RestUtils.isParameterSet(params.executionPriority))
            ter.setExecutionPriority(params.executionPriority);

        // Same sentinel rule as the estimate above: any value greater than -2, including -1, is
        // written.
        if (params.estimate > -2l)
            ter.setEstimate(params.estimate);
        
        if (params.timeSpent > -2l) {
            ter.setTimeSpent(params.timeSpent);
        }
        
        if(params.frequency != null)
        {
        	// The frequency name comes from the registry type, not from the raw parameter.
        	SimpleExtensionType frequencyType = ExecutionFrequencyTypeRegistry.getInstance().getTypeByName(params.frequency);
        	ter.setFrequency(frequencyType.getName());
        }
    	else
    	{
    		// With no frequency given, the record is reset to the registry default. This happens
    		// on updates too, not only on creation.
    		ter.setFrequency(ExecutionFrequencyTypeRegistry.getInstance().getDefault().getName());
    	}
        
        if (params.customAttributesJson != null) {
            // A bulk update merges the supplied custom attributes. A single update processes the
            // full set.
            if (params.isBulkUpdate) {
                updateCustomAttributes(ter, params.customAttributesJson);
            } else {
                processCustomAttributes(ter, params.customAttributesJson);
            }
        }

        if (RestUtils.isParameterSet(params.owner)) {
            // The owner is resolved first as a user id and then as an item id. If neither
            // resolves, the current owner is kept.
            IContributorHandle owner = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(params.owner);
            if (owner == null) {
                owner = (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.owner);
            }
            if (owner != null) {
                ter.setOwner(owner);
            }
        } else if (ter.isNewItem()) {
            // A new record with no owner gets the null-contributor placeholder, so it never has a
            // missing owner handle.
            ter.setOwner((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
        }

        if (RestUtils.isParameterSet(params.summary)) {
            ter.setSummary(params.summary);
        }
        
        if (RestUtils.isParameterSet(params.legacyData)) {
            ter.setLegacyData(createIContent(params.legacyData, "text/plain"));
        }

        // A unique name is generated for new records when requested. It is always generated when
        // the name is derived from the test case, see below.
        boolean generateUniqueName=params.newExecutionWorkItem && params.buildUniqueName;
        
        if (RestUtils.isParameterSet(params.name)) {
            String trimmed = Util.trimToSmallString(params.name);
            String name = ter.getName();
            // Creating a record always counts as a name change. An update counts only when the
            // trimmed name differs from the stored one.
            if (params.newExecutionWorkItem || name == null || ! name.equals(trimmed)) {
                isNameChanged = true;
                ter.setName(trimmed);
            }
        }
        else if(params.newExecutionWorkItem)
        {
            // default name: test case name, followed by the configuration name if any
            AssetConfigurationHandle confH = ter.getConfiguration();
            // Example: test case "Login" with configuration "Win" gives the default name
            // "Login_Win", trimmed to the small-string limit.
            StringBuilder terDefaultName = new StringBuilder(testCase.getName());
            if (confH != null) {
                terDefaultName.append("_").append(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
            }
            ter.setName(Util.trimToSmallString(terDefaultName.toString()));
           generateUniqueName=true;
        }
        
        if (RestUtils.isParameterSet(params.priority))
            ter.setPriority(params.priority);
        
        if (RestUtils.isParameterSet(params.tags))
            ter.setTags(params.tags);
        
        if (RestUtils.isParameterSet(params.notes))
            ter.setNotes(createIContent(params.notes, "text/plain"));

        

        // The external id is assigned only on creation. It is checked against other records in
        // every configuration of the project area, excluding this record's own item id.
        if(params.newExecutionWorkItem && RestUtils.isParameterSet(params.externalId))
        {
            final UUID itemId = ter.getItemId();
        
            ArtifactExternalIdConstraint tcerExternalIdConstraint = new ArtifactExternalIdConstraint(rSvc,
                (ITransactionService) getService(ITransactionService.class), ter.getItemType())
            {
                @Override
                public String getExternalId(IItemHandle handle) throws TeamRepositoryException
                {
                    IExecutionRecord duplicatedTCER = (IExecutionRecord) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
                    return duplicatedTCER.getExternalId();
                }
                @Override
                public IItemHandle[] findInRepository(boolean isArchived) throws TeamRepositoryException
                {
                    return
                        ((ITestcaseExecutionRecordService)TestcaseExecutionRecordRestService.this.getService(ITestcaseExecutionRecordService.class)).findDuplicateExecutionWorkitemWithExternalIdInAllConfigurations(projectArea, itemId, params.externalId, false);
                
                }
            };
            String externalId = tcerExternalIdConstraint.assertExternalId(params.externalId);
            ter.setExternalId(externalId);
        }


        // Archive and regression flags are always overwritten from params, whether or not the
        // caller meant to change them.
        ter.setArchived(params.archive);
        
        ter.setRegression(params.regression);

        if (params.currentResult != null) {
            IExecutionResultHandle resultH = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(params.currentResult, null);
            ter.setCurrentResult(resultH);
        }
      
        IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class); 
        // In a bulk update, categories change only when categoryTypeIds is given, and the update
        // is limited to those types. A single update replaces the whole collection.
        if (params.categories != null) {
            if (params.isBulkUpdate) {
                if (RestUtils.isParameterSet(params.categoryTypeIds)) {
                    columnMapper.updateCategoriesCollection(ter, IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD, projectArea, params.categoryTypeIds, params.categories, params.sortableCategories);
                }
            } else {
                columnMapper.replaceCategoriesCollection(ter, IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD, projectArea, params.categories, params.sortableCategories);
            }
        } else if (!params.isExecution) {
            // When no categories are supplied and this is not an execution, required categories
            // must already be present, or the save is rejected.
            columnMapper.assertRequiredCategoriesAreSet(ter, IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD, projectArea);
        }

        ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class); 
        // Final copy so the transaction runnables below can modify and save the same working copy.
        final ITestcaseExecutionRecord currentTER = ter;

        // If plan, phase, configuration and creation are all unchanged, the record's identity key
        // is the same. In that case a plain transaction is enough, with no bucket lock and no
        // duplicate check.
        if (!isPlanChanged && !isPhaseChanged && !isConfigChanged && ! params.newExecutionWorkItem) {
            try{ 
                final boolean finalIsNameChanged = isNameChanged;
                ter = (ITestcaseExecutionRecord) runInTransaction(false, new ITransactionRunnable<Object>() {
                    @Override
                    public Object run() throws TeamRepositoryException {
                        ITestcaseExecutionRecord rtn = (ITestcaseExecutionRecord) terSvc.save(currentTER);
                      
                        // keep the names of the record's job schedulers in line with the record
                        if(finalIsNameChanged)
                        {
                            final IJobSchedulerService jobSvc = (IJobSchedulerService) getService(IJobSchedulerService.class);
                            final IJobScheduler[] jobSchedulers = jobSvc.findJobSchedulersByJob(projectArea, false, rtn.getItemId());
                            if(jobSchedulers != null) 
                            {
                                for (IJobScheduler jobScheduler : jobSchedulers) 
                                {
                                    jobScheduler = (IJobScheduler) jobScheduler.getWorkingCopy();
                                    jobScheduler.setName(rtn.getName());
                                    jobSvc.save(jobScheduler);
                                }
                            }
                        }
                        return rtn;
                    }
                });
            } catch(com.ibm.team.process.common.advice.TeamOperationCanceledException e) {
                IOperationReport report = e.getReport();
                String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
                throw new TeamRepositoryException(message, e);
            }
        } else {
            // The lock string is built from the same test case, plan, configuration and phase that
            // the duplicate lookup uses. Concurrent creations for the same combination therefore
            // run one at a time.
            String bucketLockString = ExecutionRestServiceUtil.getBucketLockStringForTER(vTestCaseH, vPlanH, configurationH, phase);
            final IBucketLockService lockSvc = (IBucketLockService) getService(IBucketLockService.class);
            final boolean finalGenerateUniqueName = generateUniqueName;
            ter = (ITestcaseExecutionRecord) lockSvc.runInTransactionS(new ITransactionRunnable<ITestcaseExecutionRecord>() {

                @Override
                public ITestcaseExecutionRecord run() throws TeamRepositoryException {
                    // At most one record may exist per test case, plan, phase and configuration
                    // within the project area.
                    ITestcaseExecutionRecord existingEWI = terSvc.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(vTestCaseH, vPlanH, phase, configurationH, false, projectArea);
                    // Finding the record itself, as in an update that moves it, is not a
                    // duplicate.
                    if ((existingEWI != null) && (! existingEWI.sameItemId(currentTER))) {
                        throw new DuplicateResourceException(existingEWI);
                    }
                    // The name is made unique inside the lock, so two concurrent saves cannot both
                    // claim the same name.
                    String generatedUniqueName = terSvc.nameUniquenessConstraint(projectArea, currentTER, currentTER.getName(),finalGenerateUniqueName);
                    currentTER.setName(generatedUniqueName);
                    return (ITestcaseExecutionRecord) terSvc.save(currentTER);
                }
            }, projectArea, ITestcaseExecutionRecord.ITEM_TYPE.getName(), bucketLockString);
        }

        return ter;
    }
   
    /**
     * A record counts as previously run when it has a current result.
     */
    private boolean wasPreviouslyRun(ITestcaseExecutionRecord existingEWI) throws TeamRepositoryException {
        if (existingEWI.getCurrentResult(getItemService()) != null)
            return true;
        return false;
    }
    
    private void linkBlockingDevWorkItems(ITestcaseExecutionRecordHandle workItem, List<IURIReference> blockingDefectsFromtestCase) throws TeamRepositoryException {
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);

        IReferenceFactory factory = linkServiceLibrary.referenceFactory();
        IItemReference ewiReference = factory.createReferenceToItem(workItem);
        Iterator<IURIReference> iterator = blockingDefectsFromtestCase.iterator();
        while(iterator.hasNext()) {
            IURIReference wiRef = factory.createReferenceFromURI(iterator.next().getURI());
            // Each link goes from the defect URI as source to this record as target, and it is
            // saved inside the current transaction.
            ILink linkS = linkServiceLibrary.createLink("com.ibm.rqm.execution.linktype.ewiblockingdefect", wiRef, ewiReference);
            linkService.saveAuditableLinkInTxn(linkS);
        }
    }
    
    private List<IURIReference> getWIRefsTestedByTestCase(IVersionedTestCaseHandle testCase) throws TeamRepositoryException {
        List<IURIReference> blockingDefectsFromtestCase = new ArrayList<IURIReference>();
        ILinkService linkServiceService = (ILinkService) getService(ILinkService.class);
        ILinkServiceLibrary linkService = (ILinkServiceLibrary) linkServiceService.getServiceLibrary(ILinkServiceLibrary.class);
        IReferenceFactory refFactory = linkService.referenceFactory();
        
        ILinkServiceLibrary linkFindingService = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
        // Collects the open work items linked to the versioned test case as "tested by".
        ILinkQueryPage linkPage = linkFindingService.findLinks("com.ibm.rqm.planning.linktype.testedByTestCase", refFactory.createReferenceToItem(testCase));
        List<ILink> links = new ArrayList<ILink>(linkPage.getResultSize());
        ILink link;
        // Results are paged. The loop continues until the last page has been read.
        while (true) {
            links.addAll(linkPage.getLinks());
            Iterator<ILink> iterator = links.iterator();
            while(iterator.hasNext()) {
                link = iterator.next();
                IReference reference = link.getTargetRef();
                if (reference.isURIReference()) {
                    IURIReference wiRef = (IURIReference) reference;
                    String wiState = null;
                    // A reference with no extra info has no state, so it is treated as open and
                    // included.
                    if (wiRef.getExtraInfo() != null) {
                        Map<String,String> wiProps = Util.readJsonString(wiRef.getExtraInfo());
                        // String.valueOf turns a missing "workItemStateGroup" into the text
                        // "null", which is also treated as open.
                        wiState = String.valueOf(wiProps.get("workItemStateGroup"));
                    }
                    if (!"closed".equals(wiState)) {
                        blockingDefectsFromtestCase.add(wiRef);
                    }
                }
            }
            if (!linkPage.hasNext()) {
                break;
            }
            linkPage = linkPage.next();
        }
        return blockingDefectsFromtestCase;
    }
    
    public ExecutionWorkItemDTO[] getWorkItemDTOs(final ParametersGetExecWorkItem params) throws TeamRepositoryException {
        IProjectAreaHandle projectArea = null;
        
        if (RestUtils.isParameterSet(params.projectArea))
        {
            projectArea = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectArea, null);
        }
        
        IQualityManagerConfigurationService configService = (IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class);

        // The query runs under the default configuration when one is needed. projectArea is null
        // when no project area was supplied.
        return ( ExecutionWorkItemDTO[])
                configService.executeWithDefaultConfigurationConfigurationIfNecessary(new Callable<ExecutionWorkItemDTO []>()
                {
                    @Override
                    public ExecutionWorkItemDTO [] call() throws Exception
                    {
                        
                        return ewisToDTO(getWorkItem(params), params);
                    }
                }, projectArea);
       
    }

    public ExecutionWorkItemDTO[] getWorkItemMinimalDTOs(final ParametersGetExecWorkItem params) throws TeamRepositoryException {
        return  ewisToMinimalDTO(getWorkItem(params));   
    }

    public ExecutionWorkItemSummaryDTO[] getWorkItemSummaryDTOs(final ParametersGetExecWorkItem params) throws TeamRepositoryException {
        return toSummaryDTO(getWorkItem(params));  
    }
    
    public ExecutionWorkItemDTO [] toDTO(ITestcaseExecutionRecord[] workItems, boolean resolveWorkItems) throws TeamRepositoryException 
    {
        List<ExecutionWorkItemDTO> workItemDTOs = new ArrayList<ExecutionWorkItemDTO>();
        
        for(ITestcaseExecutionRecord executionWorkItem : workItems)
        {
            // Null entries are skipped, so the result may be shorter than workItems.
            if(executionWorkItem != null)
            {
                ParametersToExecWorkItemDTO dtoParam = new ParametersToExecWorkItemDTO();
                dtoParam.resolveWorkItems = resolveWorkItems;
                workItemDTOs.add(executionWorkItemToDTO(executionWorkItem, dtoParam));
            }
        }
        
        return workItemDTOs.toArray(new ExecutionWorkItemDTO[workItemDTOs.size()]);
    }
}
