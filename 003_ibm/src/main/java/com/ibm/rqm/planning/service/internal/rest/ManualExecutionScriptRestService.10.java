package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.IPagedSearchParticipant;
import com.ibm.rqm.common.service.IDraftContainerService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.draft.common.IDraftContainer;
import com.ibm.rqm.draft.common.IDraftContainerHandle;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.planning.common.IExecutionElement;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptSummaryDTO;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ManualExecutionScriptRestService extends TestArtifactCountRestCommon implements IManualExecutionScriptRestService, IPagedSearchParticipant
{

    public ExecutionScriptSummaryDTO[] postBulkChangeTestScriptDTO(final IManualExecutionScriptRestService.ParamsPostBulkChangeExecutionScript params)
        throws TeamRepositoryException
    {
        // The parameter is also read directly as params inside the transaction; both names refer
        // to the same object.
        final ParamsPostBulkChangeExecutionScript args = params;
        // services we will need
        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);
        final IExecutionScriptService scriptService = getExecutionScriptService();

        // Execute the batch of updates in a transaction.
        // If any one update fails the entire set will roll-back
        IVersionedExecutionScript[] results = ((ITransactionService) getService(ITransactionService.class)).runInTransaction(false,
            new ITransactionRunnable<IVersionedExecutionScript[]>() {

                @Override
                public IVersionedExecutionScript[] run() throws TeamRepositoryException
                {
                    List<IVersionedExecutionScript> lstScript = new ArrayList<IVersionedExecutionScript>();
                    // The process repository is built inside the transaction so that area reads
                    // share the transaction's context.
                    ProcessAreaRepository processRepository = makeProcessAreaRepository();
                    
                    // Get the project area to route the request to
                    final IProjectAreaHandle paHandle = ProcessUtil.getProjectAreaHandle(getItemService(), params);
                    
                    // Get the team area to which the test scripts are being moved to
                    IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned(params.teamArea, params.processArea);
                    IProcessArea processArea = teamAreaHandle != null ? processRepository.read(teamAreaHandle) : null;
                    
                    // Ids that are not set are skipped without error, so the returned array can be
                    // shorter than args.ids.
                    for (int i = 0; i < args.ids.length; i++)
                    {
                        IVersionedExecutionScript vScript = null;
                        IExecutionScript script = null;
                        if (RestUtils.isParameterSet(args.ids[i]))
                        {
                            // Ids are parsed with Integer.parseInt. A non-numeric id throws
                            // NumberFormatException, which aborts the transaction.
                            vScript = scriptService.findExecutionScriptWithIdAsVersionable(Integer.parseInt(args.ids[i]), false, paHandle);
                            if (vScript == null)
                                throw new ItemNotFoundException(Messages.getClientString("Planning_Internal_Error"));
                            // The script and its versioned wrapper are both turned into working
                            // copies, because both are modified in the operation and saved
                            // together.
                            script = (IExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), IRepositoryItemService.COMPLETE)
                                .getWorkingCopy();
                            vScript = (IVersionedExecutionScript) vScript.getWorkingCopy();
                            List<String> actions = new ArrayList<String>();
                            List<String> secondaryActions = new ArrayList<String>();
                            List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
    
                            // This is used only when no target area was requested; the script's
                            // current area then governs the save operation.
                            if (processArea == null)
                            {
                                // Find the test script's original processArea
                                processArea = processRepository.read(script.getProcessArea());
                            }

                            IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class))
                                .getServerProcess(processArea);
                            SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>(vScript);
    
                            // "edit" is always required on the governing area; the workflow action
                            // is added when a state change applies.
                            actions.add("edit");
                            
                            // set workflow to requested workflow passed to service
                            fixupInvalidState(script, paHandle, IWorkflowService.WorkflowType.TESTSCRIPT.name());
                            String workflowAction = findWorkflowAction(paHandle, script, params.state, IWorkflowService.WorkflowType.TESTSCRIPT);
                            if (workflowAction != null)
                            {
                                actions.add(IWorkflowService.WorkflowType.TESTSCRIPT.actionPath(workflowAction));
                                saveParams.addAttribute("workflowAction", workflowAction);
                            }
    
                            // If the test script is being moved to another area, also check edit on its original processArea.
                            if (!RestUtils.sameUUID(processArea.getItemId(), script.getProcessArea().getItemId()))
                            {
                                secondaryActions.add("edit");
                                secondaryAreas.add(processRepository.read(script.getProcessArea()));
                            }
                            // This records the state before any change is made by the operation
                            // below.
                            saveParams.addAttribute("state", script.getState());
                            saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSCRIPT.name());
                            saveParams.setBulkChange(true);
                            // These are final copies so the anonymous operation can capture them.
                            final IVersionedExecutionScript workingCopy = vScript;
                            final IExecutionScript testscript = script;
                            try
                            {
                                // Execute the save, checking related permissions
                                serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testscript.save",
                                    saveParams, processArea)
                                {
                                    @Override
                                    public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
                                        throws TeamRepositoryException
                                    {
    
                                        // Ensure the artifact lock allows this change.
                                        assertArtifactLock(paHandle, testscript, params.state, params.isWorkflowStateOnlyModified);
                                        // If moved to another area, update the processArea
                                        if (teamAreaHandle != null)
                                        {
                                            // Both the versioned wrapper and the script get the
                                            // new area so that they stay consistent.
                                            workingCopy.setProcessArea(teamAreaHandle);
                                            testscript.setProcessArea(teamAreaHandle);
                                        }
                                        if (RestUtils.isParameterSet(args.ownerId))
                                            testscript.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, args.ownerId));
                                        
                                        // This compares the current state with the requested one
                                        // to decide whether the script must be auto-locked. It
                                        // runs before setState changes the state.
                                        autoLockIfNecessary(getProcessArea(), testscript, testscript.getState(), params.state,
                                                PlanningPackage.eINSTANCE.getExecutionScript_Locked());
                                        
                                        // If state was requested update to new state
                                        if (RestUtils.isParameterSet(args.state))
                                            setState(paHandle, testscript, args.state, IWorkflowService.WorkflowType.TESTSCRIPT, args.isWebUI);
                                        
                                        // modify categories
                                        if (args.categories != null && args.categoryTypeIds != null)
                                        {
                                            columnMapper.updateCategoriesCollection(
                                                testscript,
                                                IColumnMappingService.ArtifactType.TESTSCRIPT, paHandle,
                                                args.categoryTypeIds, args.categories,
                                                args.sortableCategories);
                                        }
                                        // Update custom attributes
                                        if (params.customAttributesJson != null)
                                        {
                                            updateCustomAttributes(
                                                testscript,
                                                params.customAttributesJson
                                            );
                                        }
                                        // Save the test script to the repository 
                                        IVersionedExecutionScript newVersionable = null;
                                        try
                                        {
                                            // The edited script is attached to the wrapper before
                                            // saving, so the save persists both.
                                            workingCopy.setExecutionScript(testscript);
                                            newVersionable = scriptService.saveExecutionScript(workingCopy);
                                        }
                                        catch (StaleDataException e)
                                        {
                                            processStaleDataException(testscript, e);
                                        }
    
                                        // The saved item is exposed to follow-up participants
                                        // through saveParams.
                                        saveParams.setItem(newVersionable);
    
                                        return null;
                                    }
    
                                    @Override
                                    public String[] getActions() throws TeamRepositoryException
                                    {
                                        // The action lists are filled before adviseAndExecute, so
                                        // these getters return fixed arrays.
                                        return actions.toArray(new String[actions.size()]);
                                    }
    
                                    @Override
                                    public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException
                                    {
                                        return secondaryActions.toArray(new String[secondaryActions.size()]);
                                    }
    
                                    public IProcessArea[] getSecondaryProcessAreas()
                                    {
                                        return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
                                    }
                                });
                            }
                            catch (TeamOperationCanceledException e)
                            {
                                // The report detail is turned into a plain TeamRepositoryException
                                // so the caller sees why the operation was refused. Throwing also
                                // rolls back the transaction.
                                IOperationReport report = e.getReport();
                                String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
                                throw new TeamRepositoryException(message);
                            }

                            // The pre-save working copy is collected, not the object returned by
                            // saveExecutionScript.
                            lstScript.add(vScript);
                        }
                    }
                    return lstScript.toArray(new IVersionedExecutionScript[lstScript.size()]);
                }
            });

        // The summary DTOs are built after the transaction commits.
        return toSummaryDTO(results);
    }

    /**
     * Determine if adding this keyword should be disabled because the chosen
     * keyword will cause a cyclic relationship between keywords (can not add a
     * keyword to itself).
     * 
     * @param rSvc
     *            repository service
     * @param cyclicScript
     *            the script that is the source of the cyclic relationship
     * @param keywordVManualScriptH
     *            the keyword script being checked
     * @return true if it introduces a cyclic relationship
     * @throws TeamRepositoryException
     */
    private boolean checkCyclicKeywordRecursive(IRepositoryItemService rSvc, IManualExecutionScript cyclicScript,
            IVersionedExecutionScriptHandle keywordVManualScriptH) throws TeamRepositoryException
    {
        // A null handle ends this branch of the search.
        if (keywordVManualScriptH == null)
            return false;
        // A match means the keyword chain leads back to the source script.
        if (keywordVManualScriptH.getItemId().equals(cyclicScript.getItemId()))
            return true;
        // Each level fetches the complete item, so the cost grows with the depth and breadth of
        // the keyword tree.
        IVersionedExecutionScript keywordVScript = (IVersionedExecutionScript) rSvc.fetchItem(keywordVManualScriptH,
                IRepositoryItemService.COMPLETE);
        // Only manual scripts can contain keyword steps; other script kinds end the search here.
        if (keywordVScript.getExecutionScript() instanceof IManualExecutionScriptHandle)
        {
            IExecutionElement2Service eElement2Svc = (IExecutionElement2Service) getService(IExecutionElement2Service.class);
            IKeyword[] keywords = eElement2Svc.getKeywordsForScriptSteps(keywordVScript, false);
            for (IKeyword keyword : keywords)
            {
                IVersionedExecutionScriptHandle vManualScriptH = keyword.getVManualScript();
                // The search is depth-first and returns on the first cycle found.
                if (vManualScriptH != null && checkCyclicKeywordRecursive(rSvc, cyclicScript, vManualScriptH))
                    return true;
            }
        }
        return false;
    }

    /**
     * Determine whether the given manual script has a keyword step.
     * 
     * @param vManualScriptH
     *            the script being checked
     * @return true if the script is a manual script with a keyword step
     * @throws TeamRepositoryException
     */
    public boolean doesScriptHaveKeywordStep(IVersionedExecutionScriptHandle vManualScriptH) throws TeamRepositoryException
    {
        // A null handle is treated as "no keyword step" rather than as an error.
        if (vManualScriptH == null)
            return false;
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vManualScriptH, IRepositoryItemService.COMPLETE);
        // Non-manual scripts never report keyword steps.
        if (vScript.getExecutionScript() instanceof IManualExecutionScriptHandle)
        {
            IExecutionElement2Service eElement2Svc = (IExecutionElement2Service) getService(IExecutionElement2Service.class);
            return eElement2Svc.doesScriptHaveKeywordStep(vManualScriptH, false);
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // RTC Draft APIs
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /** {@inheritDoc} */
    @Override
    public ExecutionScriptDTO getDraftItemDTO(IProcessAreaHandle processArea, String draftId, UUID draftItemId) throws TeamRepositoryException
    {
        IDraftContainer draft = null;
        // draftItemId takes precedence; draftId is consulted only when draftItemId is null.
        if (draftItemId != null)
        {
            IDraftContainerHandle draftH = (IDraftContainerHandle) IDraftContainer.ITEM_TYPE.createItemHandle(draftItemId, null);
            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            draft = (IDraftContainer) rSvc.fetchItem(draftH, IRepositoryItemService.COMPLETE);
        }
        else
        {
            if (draftId == null)
                throw new IllegalArgumentException("parameter draftItemId or draftId must be provided"); //$NON-NLS-1$
            IDraftContainerService draftSvc = (IDraftContainerService) getService(IDraftContainerService.class);
            draft = draftSvc.getDraftByExternalId(draftId);
            if (draft == null)
                throw new ItemNotFoundException("No draft item found with externalId " + draftId); //$NON-NLS-1$
        }
        // The stored draft content is unmarshalled into a versioned script and is not read from
        // the live repository item.
        IVersionedExecutionScript vScript = (IVersionedExecutionScript) getExecutionScriptService().unmarshalDraftItem(draft.getDraftItem());
        ExecutionScriptDTO dto = toDTO(vScript, null, true);
        updateDraftDTO(draft, dto);
        return dto;
    }

    /** {@inheritDoc} */
    @Override
    public IVersionedExecutionScript getDraftItem(IProcessAreaHandle processArea, String draftId, UUID draftItemId) throws TeamRepositoryException
    {
        IDraftContainer draft = null;
        // Lookup order matches getDraftItemDTO: the item id first, then the external id, and
        // neither given is an error.
        if (draftItemId != null)
        {
            IDraftContainerHandle draftH = (IDraftContainerHandle) IDraftContainer.ITEM_TYPE.createItemHandle(draftItemId, null);
            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            draft = (IDraftContainer) rSvc.fetchItem(draftH, IRepositoryItemService.COMPLETE);
        }
        else if (draftId != null)
        {
            IDraftContainerService draftSvc = (IDraftContainerService) getService(IDraftContainerService.class);
            draft = draftSvc.getDraftByExternalId(draftId);
            if (draft == null)
                throw new ItemNotFoundException("No draft item found with externalId " + draftId); //$NON-NLS-1$
        }
        else
        {
            throw new IllegalArgumentException("parameter draftItemId or draftId must be provided"); //$NON-NLS-1$
        }
        return (IVersionedExecutionScript) getExecutionScriptService().unmarshalDraftItem(draft.getDraftItem());
    }

    /** {@inheritDoc} */
    @Override
    public IVersionedExecutionScript postDraftItem(ParamsPostExecutionScript params) throws TeamRepositoryException
    {
        ProcessAreaRepository processRepository = makeProcessAreaRepository();
        IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
        IProcessArea processContext = processRepository.read(processContextHandle);
        List<IExecutionElement2> scriptSteps = new ArrayList<IExecutionElement2>();
        // marshallParamsToExecutionScript fills scriptSteps, which is then copied into the draft
        // because steps are not part of the versioned wrapper itself.
        IVersionedExecutionScript vScript = marshallParamsToExecutionScript(processContext, params, new ArrayList<>(),
            scriptSteps);
        
        // getFullState may be null for a handle-only reference, so a repository fetch is used as a
        // fallback.
        IManualExecutionScript script = (IManualExecutionScript) vScript.getExecutionScript().getFullState();
        if (script == null)
        {
            script = (IManualExecutionScript) getItemService().fetchItem(vScript.getExecutionScript(), null)
                .getWorkingCopy();
        }
        IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle(getItemService(), processContext);
        putScriptStepsIntoDraftItem(script, projectAreaHandle, scriptSteps);
        IContent draftContent = getExecutionScriptService().marshalDraftItem(vScript, null);
        IDraftContainerService draftSvc = (IDraftContainerService) getService(IDraftContainerService.class);
        IDraftContainer draft = null;
        // A new script creates a draft keyed by params.draftId. Otherwise an existing draft with
        // that external id must already exist and has its content and title replaced.
        if( params.newScript )
        {
           draft = draftSvc.createDraftContainer(vScript.getProcessArea(), draftContent, params.draftId,
                getAuthenticatedContributor(), IVersionedExecutionScript.ITEM_TYPE.getName(), params.name, null);
        }
        else
        {
           draft = draftSvc.getDraftByExternalId(params.draftId);
           if (draft == null)
               throw new ItemNotFoundException("No draft item found with externalId " + params.draftId);
           // A working copy is needed before the draft can be modified and saved.
           draft = (IDraftContainer) draft.getWorkingCopy();
           draft.setDraftItem(draftContent);
           draft.setTitle( params.name );
        }
        draft = draftSvc.saveDraftContainer(draft);
        // The unsaved script built from params is returned, not the saved draft container.
        return vScript;
    }

    /**
     * This accepts either a versioned script handle or a plain script handle and always yields the
     * underlying script.
     */
    private IExecutionScript resolveItemByHandle(IItemHandle handle) throws TeamRepositoryException
    {
        IItemHandle item = getFullState(handle);
        if (item instanceof IVersionedExecutionScript)
            item = ((IVersionedExecutionScript) item).getExecutionScript();
        return (IExecutionScript) getFullState(item);
    }

    @Override
    protected String getItemName(IItemHandle handle) throws TeamRepositoryException
    {
        return resolveItemByHandle(handle).getName();
    }

    @Override
    protected int getId(IItemHandle handle) throws TeamRepositoryException
    {
        return resolveItemByHandle(handle).getId();
    }

    public String postRepairManualScript(ParamsPostExecutionScript params) throws TeamRepositoryException
    {
        // A project area name is mandatory; without it nothing is scanned and an error is thrown.
        if (RestUtils.isParameterSet(params.projectAreaName))
        {
            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            IExecutionScriptService scriptSvc = getExecutionScriptService();
            IProjectAreaHandle projectAreaHandle = getProjectAreaByName(params.projectAreaName);
            // The first argument is passed as true; all matching scripts in the project area are
            // then scanned one by one.
            IVersionedExecutionScript manualScripts[] = scriptSvc.findAllExecutionScript(true, projectAreaHandle);
            int cntScriptRepaired = 0;
            log.debug("manualScripts.length : " + manualScripts.length);
            for (int i = 0; i < manualScripts.length; i++)
            {

                IVersionedExecutionScript script = manualScripts[i];
                IExecutionScriptHandle scriptH = script.getExecutionScript();
                if (scriptH != null)
                {
                    try
                    {
                        // The cast assumes a manual script. A ClassCastException, like any other
                        // failure for this item, is caught by the outer catch and the item is
                        // skipped.
                        IManualExecutionScript manualScript = (IManualExecutionScript) scriptH.getFullState();
                        if (manualScript == null)
                        {
                            manualScript = (IManualExecutionScript) rSvc.fetchItem(script.getExecutionScript(), null)
                                .getWorkingCopy();
                        }
                        if (manualScript == null)
                        {
                            log.debug("The IManualExecutionScript Handle is null");
                            continue;
                        }
                        IContent repaired_content;
                        IContent repaired_expectedResult;
                        boolean stepsRepaired = false;
                        final List<IExecutionElement> elem1 = manualScript.getElements();
                        log.debug("Processing Manual Script : " + manualScript.getName());
                        log.debug("Number of steps : " + elem1.size());
                        try
                        {

                            // computeRepairedContent returns null when a field needs no change;
                            // only non-null results are written back.
                            for (int t = 0; t < elem1.size(); t++)
                            {
                                IExecutionElement e = elem1.get(t);
                                repaired_content = computeRepairedContent(e.getContent());
                                repaired_expectedResult = computeRepairedContent(e.getExpectedResult());
                                if (repaired_content != null)
                                {
                                    log.debug("repaired_content  : " + repaired_content);
                                    e.setContent(repaired_content);
                                    // The step is removed and re-added at the same index t, so
                                    // step order is kept. With both fields repaired this is done
                                    // twice for the same step.
                                    manualScript.getElements().remove(t);
                                    manualScript.getElements().add(t, e);
                                    stepsRepaired = true;
                                }

                                if (repaired_expectedResult != null)
                                {
                                    log.debug("repaired_expectedResult  : " + repaired_expectedResult);
                                    e.setExpectedResult(repaired_expectedResult);
                                    manualScript.getElements().remove(t);
                                    manualScript.getElements().add(t, e);
                                    stepsRepaired = true;
                                }

                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            log.error(ex);
                        }
                        // A save happens only when at least one step changed, so untouched scripts
                        // get no new version.
                        if (stepsRepaired == true)
                        {
                            try
                            {
                                final IExecutionScript eScript = manualScript;
                                // A working copy of the versioned wrapper is needed before the
                                // repaired script can be attached and saved.
                                script = (IVersionedExecutionScript) script.getWorkingCopy();
                                script.setExecutionScript(eScript);
                                scriptSvc.saveExecutionScript(script);
                                log.debug("save finished");
                                ++cntScriptRepaired;
                                log.debug("Script " + manualScript.getName() + "  Repaired");
                            }

                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                log.error(ex);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        /* Just ignore the exception and continue to next repository item */
                    }
                }
            }
            // For example, 40 scripts scanned with 3 saved gives "Out of 40 Manual Scripts, total
            // number of Manual scripts repaired : 3".
            String message = "Out of " + manualScripts.length + " Manual Scripts, total number of Manual scripts repaired : " + cntScriptRepaired;
            log.debug(message);
            return message;
        }
        else
        {
            log.debug(Messages.getClientString("Planning_ProjectAreaNotProvided"));
            throw new TeamRepositoryException(Messages.getClientString("Planning_ProjectAreaNotProvided"));
        }

    }

}
