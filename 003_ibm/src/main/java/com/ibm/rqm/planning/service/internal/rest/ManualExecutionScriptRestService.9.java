package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.common.IPagedSearchParticipant;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.IKeywordChannelScriptAssociation;
import com.ibm.rqm.keyword.common.IKeywordChannelScriptAssociationHandle;
import com.ibm.rqm.keyword.common.web.rest.dto.ChannelReadynessDTO;
import com.ibm.rqm.keyword.common.web.rest.dto.KeywordReadynessForChannelDTO;
import com.ibm.rqm.keyword.common.web.rest.dto.ScriptReadynessForChannelDTO;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsGetSnapshots;
import com.ibm.rqm.planning.common.service.rest.ParamsLock;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings("restriction")
public class ManualExecutionScriptRestService extends TestArtifactCountRestCommon implements IManualExecutionScriptRestService, IPagedSearchParticipant {

    private enum ItemIdType {
        itemId, //$NON-NLS-1$
        stateId//$NON-NLS-1$
    }
    
	@Override
	public ScriptReadynessForChannelDTO getScriptChannelReadyness(ParamsChannelReadyness params) throws TeamRepositoryException {
		
		if(!RestUtils.isParameterSet(params.versionableItemId)) return null;
		
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		ISavedChannelRestService cSvc = getService(ISavedChannelRestService.class);
		
		ProcessAreaRepository processRepository = makeProcessAreaRepository();
		
		IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem (
		        getItemHandle(IVersionedExecutionScript.ITEM_TYPE,params.versionableItemId), 
		        			IRepositoryItemService.COMPLETE);
	
		//Find Project Area handle from the process area
		IProjectAreaHandle projectArea = processRepository.readProjectAreaProperty(vScript.getProcessArea());
		
		// Only manual scripts are evaluated; other script kinds give null even though the
		// versioned item was fetched.
		if(!(vScript.getExecutionScript() instanceof IManualExecutionScriptHandle)) return null;
		
		ScriptReadynessForChannelDTO srdto = com.ibm.rqm.keyword.common.web.rest.dto.RestFactory.eINSTANCE.createScriptReadynessForChannelDTO();
		List<Set<UUID>> channelSetList = new ArrayList<Set<UUID>>();
		Set<UUID> allChannelSet = new HashSet<UUID>();
		IKeyword[] keywords = getService(IExecutionElement2Service.class).getKeywordsForScriptSteps(vScript, false);
		if(keywords != null && keywords.length > 0)
		for (IKeyword keyword : keywords) {
			KeywordReadynessForChannelDTO krdto = com.ibm.rqm.keyword.common.web.rest.dto.RestFactory.eINSTANCE.createKeywordReadynessForChannelDTO();
			// Keyword details and per-keyword channels are filled only on request; the channel
			// sets are still built so the script-level readiness can be computed.
			if(params.includeKeywordReadyness) {
				krdto.setId(keyword.getId());
				krdto.setItemId(keyword.getItemId().getUuidValue());
				krdto.setName(keyword.getName());
			}
			List<IKeywordChannelScriptAssociationHandle> associationHandles = keyword.getChannelScriptRelation();
			Set<UUID> channelSet = new HashSet<UUID>();
			for (IKeywordChannelScriptAssociationHandle associationH : associationHandles) {
				IKeywordChannelScriptAssociation association = (IKeywordChannelScriptAssociation) rSvc.fetchItem(associationH, null);
				// Archived associations are skipped, so a keyword bound only through archived
				// associations gets an empty set, and then no channel is common to all keywords.
				if(association.isArchived()) continue;
				ChannelHandle channelHandle = association.getChannel();
				if(channelHandle != null) {
					channelSet.add(channelHandle.getItemId());
					allChannelSet.add(channelHandle.getItemId());
				} else {
					// A null entry stands for the unassigned channel; HashSet accepts null, so it
					// is tracked alongside real channel ids and tested for in the later loops.
					channelSet.add(null);
					allChannelSet.add(null);
				}
			}
			channelSetList.add(channelSet);
			if(params.includeKeywordReadyness) {
				for (UUID channelItemId : channelSet) {
					if(channelItemId == null) {
						krdto.setIsReadyForUnassignedChannel(true);
					} else {
						ISavedChannelRestService.SavedChannelParameters param = new ISavedChannelRestService.SavedChannelParameters();
						param.id = channelItemId;
						param.projectAreaItemId = projectArea.getItemId();
						param.includeAttributes = false;
						krdto.getChannels().add(cSvc.getChannel(param));
					}
				}
				srdto.getKeywordReadyness().add(krdto);
			}
		}
		
		// An empty list means the script steps yield no keywords, and the method returns null
		// instead of an empty readiness result.
		if(channelSetList.size() > 0) {
			Set<UUID> targetChannels = channelSetList.get(0);
			Set<UUID> commonChannels = new HashSet<UUID>();
			// A channel is common only if every keyword's set contains it; checking the first
			// set's members is enough, since anything absent from it cannot be in all sets.
			for (UUID itemId : targetChannels) {
				boolean found = true;
				for (Set<UUID> channelItemIds : channelSetList) {
					if(!channelItemIds.contains(itemId)) {
						found = false;
						break;
					}
				}
				if(found) {
					commonChannels.add(itemId);
					// Removing common channels here leaves allChannelSet holding only channels
					// some keyword lacks, so the later loop reports just those as not ready.
					allChannelSet.remove(itemId);
				}
			}
			
			for (UUID channelItemId : commonChannels) {
				if(channelItemId == null) {
					srdto.setIsReadyForUnassignedChannel(true);
				} else {
					ChannelReadynessDTO crdto = com.ibm.rqm.keyword.common.web.rest.dto.RestFactory.eINSTANCE.createChannelReadynessDTO();
					ISavedChannelRestService.SavedChannelParameters param = new ISavedChannelRestService.SavedChannelParameters();
					param.id = channelItemId;
					param.projectAreaItemId = projectArea.getItemId();
					param.includeAttributes = false;
					crdto.setChannel(cSvc.getChannel(param));
					crdto.setIsReady(true);
					srdto.getChannelReadyness().add(crdto);
				}
				
			}
			
			// This loop runs after the common-channel loop, so if the unassigned channel is
			// missing for some keyword, false here replaces nothing set earlier; a null in
			// allChannelSet cannot also be common, since it was removed above.
			for (UUID channelItemId : allChannelSet) {
				if(channelItemId == null) {
					srdto.setIsReadyForUnassignedChannel(false);
				} else {
					ChannelReadynessDTO crdto = com.ibm.rqm.keyword.common.web.rest.dto.RestFactory.eINSTANCE.createChannelReadynessDTO();
					ISavedChannelRestService.SavedChannelParameters param = new ISavedChannelRestService.SavedChannelParameters();
					param.id = channelItemId;
					param.projectAreaItemId = projectArea.getItemId();
					param.includeAttributes = false;
					crdto.setChannel(cSvc.getChannel(param));
					crdto.setIsReady(false);
					srdto.getChannelReadyness().add(crdto);
				}
			}
			
			return srdto;
		}
		
		return null;
	}

    public ExecutionScriptDTO postLockTestScript(ParamsLock params) throws TeamRepositoryException {
        if(!RestUtils.isParameterSet(params.versionableItemId)) {
            throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] {"versionableItemId"}));       //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        final List<String> actions = new ArrayList<String>();
        // The single action, lock or unlock, is what process advisors see through getActions, so
        // preconditions can differ between the two.
        actions.add(params.lock ? "lock" : "unlock"); //$NON-NLS-1$ //$NON-NLS-2$
        
        final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
        
        saveParams.addAttribute("esignPassword", params.esignPassword); //$NON-NLS-1$
        saveParams.addAttribute("esignComment", params.esignComment); //$NON-NLS-1$
        saveParams.addAttribute("esignReason", params.esignReason); //$NON-NLS-1$
        
        final ProcessAreaRepository processRepository = makeProcessAreaRepository();
        
        final IVersionedExecutionScript item = (IVersionedExecutionScript) getItemService().
                fetchItem(
                    getItemHandle(IManualExecutionScript.ITEM_TYPE, params.versionableItemId), IRepositoryItemService.COMPLETE);
        
        final IExecutionScript script = (IExecutionScript) getItemService().
                fetchItem(item.getExecutionScript(), IRepositoryItemService.COMPLETE);
        
        final IProcessArea processArea = processRepository.read(item.getProcessArea(), new String[]{});
        
        final IServerProcess serverProcess = getService(IProcessServerService.class).getServerProcess(processArea);
        
        saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSCRIPT.name()); //$NON-NLS-1$
        // The state is taken from the stored script before the operation, so advisors judge the
        // workflow state the script had before the lock change.
        saveParams.addAttribute("state", script.getState()); //$NON-NLS-1$
        
        saveParams.setItem(item);

        try {
            serverProcess.adviseAndExecute(
                new AdvisableOperation("com.ibm.rqm.planning.testscript.save", saveParams, processArea) { //$NON-NLS-1$
                    @Override
                    public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                        // Changes go onto working copies of the versioned item and the script,
                        // which are saved together through saveExecutionScript.
                        IVersionedExecutionScript workingCopy = (IVersionedExecutionScript) item.getWorkingCopy();
                        // The script is refetched inside the operation from the working copy's
                        // reference rather than reusing the script fetched outside it.
                        IExecutionScript script = (IExecutionScript) getService(IRepositoryItemService.class).fetchItem(workingCopy.getExecutionScript(), null);   
                        
                        script = (IExecutionScript) script.getWorkingCopy();
                        
                        // A signature record is added only when a password was supplied; reason
                        // and comment alone add none.
                        if(RestUtils.isParameterSet(params.esignPassword)) {
                            script.addESignatureRecord(createESignatureRecord(params.esignAction, params.esignComment, params.esignReason));
                        }
                        
                		script.setLocked(params.lock);
                		
                		workingCopy.setExecutionScript(script);
                		
                		IVersionedExecutionScript current = getExecutionScriptService().saveExecutionScript(workingCopy);
                		
                		if(RestUtils.isParameterSet(params.esignPassword)) {
                		    // Reason and comment each produce a separate signature event on the
                		    // saved item, and only when a password was given.
                		    if(RestUtils.isParameterSet(params.esignReason))getService(IAuditEventService.class).createSignatureEvent(current, params.esignReason);
                		    if(RestUtils.isParameterSet(params.esignComment))getService(IAuditEventService.class).createSignatureEvent(current, params.esignComment);
                		}
                		
                		if(RestUtils.isParameterSet(params.comment)) {
                         getService(IAuditEventService.class).createEvent(current, params.comment);   
                		}
                		
                		// The saved item is passed back through saveParams, since run returns no
                		// result; the caller reads it after adviseAndExecute.
                		saveParams.setItem(current);
                        
                        return null;
                    }

                    @Override
                    public String[] getActions() throws TeamRepositoryException {
                        return (String[]) actions.toArray(new String[actions.size()]);
                    }});
        } catch(TeamOperationCanceledException e) {
            IOperationReport report = e.getReport();
            String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
            
            throw new TeamRepositoryException(message);
        }
        
        IVersionedExecutionScript current = (IVersionedExecutionScript) saveParams.getItem();
        return toDTO(current, null, false);
    }

    private void saveWorkItem2(IVersionedExecutionScript vTestScript, JSONObject wiJSON,
            String gcConfigValue, String processArea) throws TeamRepositoryException {
    			
        String sectionId = (String) wiJSON.get("section");
        String providerProjectKey = (String) wiJSON.get("providerProjectKey");
        
        Boolean isRemovedWorkitem = (Boolean) wiJSON.get("isRemoved");
        // A work item flagged removed is unlinked using its "summary" value as the URI, while an
        // added one is linked by its "id" value.
        if (isRemovedWorkitem != null && isRemovedWorkitem) {
            String wiUri = (String) wiJSON.get("summary");
            removeUriLink("com.ibm.rqm.planning.linktype.relatedscript", vTestScript, wiUri, sectionId, providerProjectKey, getService(IAuditEventService.class), gcConfigValue, processArea, "http://open-services.net/ns/cm#relatedTestScript");
        }
        else {
            String wiUri = (String) wiJSON.get("id");
            createUriLink("com.ibm.rqm.planning.linktype.relatedscript", vTestScript, wiUri, sectionId, providerProjectKey, getService(IAuditEventService.class), gcConfigValue, processArea, "http://open-services.net/ns/cm#relatedTestScript");
        }
        
    }

    private void processStaleDataException(IExecutionScript item,
            StaleDataException e) throws TeamRepositoryException {
        UUID itemId;
        UUID stateId;
        // With no exception given, the item's own ids are used, so the reported modifier is
        // whoever saved that state.
        if( e != null ) {
            itemId = parseItemId(e.getMessage());
            stateId = parseStateId(e.getMessage());
            
            // If either id cannot be read from the message, the original stale-data exception is
            // thrown unchanged instead of a message naming the last modifier.
            if( itemId == null || stateId == null ) { // Failed to parse, re-throw original exception
                throw e;
            }
        } else {
            itemId = item.getItemId();
            stateId = item.getStateId();
        }
        
        IItemHandle itemHandle = item.getItemType().createItemHandle(itemId, stateId);
        
        IAuditable auditable = getService(IRepositoryItemService.class).fetchState(
            (IAuditableHandle) itemHandle, new String[] {
                IManagedItem.MODIFIED_BY_PROPERTY, 
                IManagedItem.MODIFIED_PROPERTY
            });
        
        IContributor contributor = (IContributor) getService(IRepositoryItemService.class).
        fetchItem(auditable.getModifiedBy(), new String[] {IContributor.NAME_PROPERTY});
        String relativeTime = getRelativeTime(auditable.modified());
        // The user-facing error names the contributor who last modified the conflicting state and
        // how long ago, and keeps the original exception as the cause.
        throw new TeamRepositoryException(Messages.getClientString("ManualExecutionScriptRestService.69", new Object[] {contributor.getName(), relativeTime}), e); //$NON-NLS-1$
    }

    private static UUID parseStateId(String message) {
        return getResult(message, ItemIdType.stateId);
    }

    private static UUID parseItemId(String message) {
        return getResult(message, ItemIdType.itemId);
    }

    private static UUID getResult(String message, ItemIdType type) {
        // The message is searched for text after "Current" of the form "itemId: [UUID x], " or
        // "stateId: [UUID x], "; the reluctant groups take the first match after "Current", e.g.
        // "Current ... stateId: [UUID abc], " yields abc.
        Pattern p = Pattern.compile("Current.*?" + type.name() + ":\\s\\[UUID\\s(.*?)\\],\\s"); //$NON-NLS-1$ //$NON-NLS-2$
        
        Matcher m = p.matcher(message);
        if( m.find() ) {
            String uuid = m.group(1);
            return UUID.valueOf(uuid);
        }
        
        return null;
    }

    private static String getRelativeTime(Date date) {
        long modified = date.getTime();
        long current = System.currentTimeMillis();
        
        // Integer division floors to whole minutes, e.g. 119999 ms gives 1; a date later than now
        // gives zero or a negative count, which falls to the general message.
        long minElapsed = (current - modified) / 60000;
        if( minElapsed == 0 ) {
            return Messages.getClientString("ManualExecutionScriptRestService.4"); //$NON-NLS-1$
        } else if( minElapsed == 1 ) {
            return Messages.getClientString("ManualExecutionScriptRestService.3"); //$NON-NLS-1$
        }
        
        return Messages.getClientString("ManualExecutionScriptRestService.1", new Object[] {minElapsed}); //$NON-NLS-1$
    }

    public SnapshotInfo[] getSnapshots(ParamsGetSnapshots params) throws TeamRepositoryException {
        // The snapshot search is scoped to this project area, and params.uuid names the versioned
        // script, not the execution script.
        if(!RestUtils.isParameterSet(params.projectAreaItemId)) throw new TeamRepositoryException(Messages.getClientString("Planning_ProjectAreaNotProvided"));  //$NON-NLS-1$

        IProjectAreaHandle projectArea = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectAreaItemId, null);
        
        IVersionedExecutionScript vScript = (IVersionedExecutionScript) getService(IRepositoryItemService.class).fetchItem( 
                getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.uuid), IRepositoryItemService.COMPLETE);
        
        // The handle is built without a state id, so versions are looked up for the script item as
        // a whole, not for one state.
        IManualExecutionScriptHandle handle = (IManualExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(vScript.getExecutionScript().getItemId(), null);
        
        IVersionableItem[] snapshots = getService(IExecutionScriptService.class).findAllVersions(handle, params.includeArchived, projectArea);
        
        return createSnapshotInfo(snapshots);
    }

}
